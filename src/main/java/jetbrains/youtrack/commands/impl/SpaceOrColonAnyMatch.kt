package jetbrains.youtrack.commands.impl

/**
 * Accepts every token. SpaceOrColonState uses it as the catch-all rule after its colon and space
 * rules.
 */
object SpaceOrColonAnyMatch : (CommandParserEvent.Token) -> Boolean {
    override fun invoke(token: CommandParserEvent.Token): Boolean = true
}

package jetbrains.youtrack.commands.impl

/**
 * Matches only tokens for which the token's isColon() returns true.
 */
object LinkTypeColonMatch : (CommandParserEvent.Token) -> Boolean {
    override fun invoke(token: CommandParserEvent.Token): Boolean = token.isColon()
}

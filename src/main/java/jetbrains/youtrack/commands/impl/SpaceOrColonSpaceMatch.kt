package jetbrains.youtrack.commands.impl

/**
 * Matches only tokens for which the token's isSpace() returns true.
 */
object SpaceOrColonSpaceMatch : (CommandParserEvent.Token) -> Boolean {
    override fun invoke(token: CommandParserEvent.Token): Boolean = token.isSpace()
}

/*
 * Token predicate that matches only tokens for which isSpace() returns true.
 */
package jetbrains.youtrack.commands.impl

internal object SpaceTokenMatcher : kotlin.Function1<CommandParserEvent.Token, kotlin.Boolean> {
    override operator fun invoke(token: CommandParserEvent.Token): kotlin.Boolean {
        return token.isSpace()
    }
}

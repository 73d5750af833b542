/*
 * Token predicate that accepts every token, used as a catch-all matcher.
 */
package jetbrains.youtrack.commands.impl

internal object AnyTokenMatcher : kotlin.Function1<CommandParserEvent.Token, kotlin.Boolean> {
    override operator fun invoke(token: CommandParserEvent.Token): kotlin.Boolean {
        return true
    }
}

/*
 * Accepts every token, so the WorkItemPeriod state handles any token that follows the space.
 */
package jetbrains.youtrack.commands.impl

internal object WorkItemPeriodAnyTokenMatcher : kotlin.Function1<CommandParserEvent.Token, kotlin.Boolean> {
    override operator fun invoke(token: CommandParserEvent.Token): kotlin.Boolean {
        return true
    }
}

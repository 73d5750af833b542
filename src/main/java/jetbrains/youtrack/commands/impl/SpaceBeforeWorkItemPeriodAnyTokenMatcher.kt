/*
 * Accepts every token unconditionally; the config registers it after the space matcher, so in
 * practice it catches the non-space tokens.
 */
package jetbrains.youtrack.commands.impl

internal object SpaceBeforeWorkItemPeriodAnyTokenMatcher : kotlin.Function1<CommandParserEvent.Token, kotlin.Boolean> {
    override operator fun invoke(token: CommandParserEvent.Token): kotlin.Boolean {
        return true
    }
}

/*
 * Accepts every token, so the field-name-or-value state takes any word.
 */
package jetbrains.youtrack.commands.impl

object FieldNameOrValueTokenMatch : (CommandParserEvent.Token) -> Boolean {
    override fun invoke(token: CommandParserEvent.Token): Boolean = true
}

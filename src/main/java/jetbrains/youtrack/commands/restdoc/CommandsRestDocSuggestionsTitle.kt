/*
 * Returns the fixed section title for the command suggestions documentation.
 */
package jetbrains.youtrack.commands.restdoc

object CommandsRestDocSuggestionsTitle : () -> String {
    override fun invoke(): String = "Command Suggestions"
}

/*
 * Passes through a parsed command's nullable delete flag unchanged, as a reusable function object.
 */
package jetbrains.youtrack.commands.restdoc

import jetbrains.youtrack.commands.rest.ParsedCommand

object CommandDeleteGetter : (ParsedCommand) -> Boolean? {
    override fun invoke(command: ParsedCommand): Boolean? {
        return command.delete
    }
}

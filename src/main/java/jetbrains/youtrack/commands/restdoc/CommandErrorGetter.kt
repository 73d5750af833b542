/*
 * Passes through a parsed command's nullable error flag unchanged, as a reusable function object.
 */
package jetbrains.youtrack.commands.restdoc

import jetbrains.youtrack.commands.rest.ParsedCommand

object CommandErrorGetter : (ParsedCommand) -> Boolean? {
    override fun invoke(command: ParsedCommand): Boolean? {
        return command.error
    }
}

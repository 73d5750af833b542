/*
 * A command whose debug description comes only from its executor, and is an empty string when no
 * executor is set.
 */
package jetbrains.youtrack.commands.impl

import jetbrains.youtrack.api.commands.ICell
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.ICommandList

class AddWorkItemCommand(commandList: ICommandList, executor: ICommandExecutor, vararg cells: ICell?) : Command(commandList, executor, *cells) {
  override val debugDescription get() = commandExecutor?.debugDescription ?: ""
}

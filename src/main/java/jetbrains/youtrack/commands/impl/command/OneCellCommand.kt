/*
 * Treats a single cell as a whole command, answering every cell query with that one cell.
 */
package jetbrains.youtrack.commands.impl.command

import jetbrains.youtrack.api.commands.ICell
import jetbrains.youtrack.api.commands.ICommand
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.ICommandList

internal class OneCellCommand(commandList: ICommandList,
                              private val cell: ICell, executor: ICommandExecutor?) : AbstractCommand(commandList, executor), ICommand {

    /**
     * Links the cell back to this command during construction, so the cell can reach its command
     * from the start.
     */
    init {
        cell.command = this
    }

    /**
     * Returns null when the position lies outside the only cell.
     */
    override fun findCell(position: Int): ICell? {
        if (cell.containsPos(position)) {
            return cell
        }
        return null
    }

    override val cells: Iterable<ICell>
        get() {
            return listOf(cell)
        }

    override val lastCell: ICell
        get() {
            return cell
        }

    override val debugDescription: String
        get() {
            return cell.debugDescription ?: ""
        }

    /**
     * A null cell text reads as an empty string.
     */
    override val text: String
        get() {
            return cell.text ?: ""
        }
}

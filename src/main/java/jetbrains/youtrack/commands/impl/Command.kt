/*
 * Groups a command's non-null cells and binds each one back to this command. From those cells it
 * derives position lookup, a debug description and the command's source text. Cells keep the order
 * they were passed in, and that order decides which cell findCell returns first, which cell is
 * lastCell and how wide the text span is.
 */
package jetbrains.youtrack.commands.impl

import jetbrains.youtrack.api.commands.ICell
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.commands.impl.cell.FieldValueCell
import jetbrains.youtrack.commands.impl.command.AbstractCommand

open class Command(
  commandList: ICommandList,
  executor: ICommandExecutor?,
  vararg cells: ICell?
) : AbstractCommand(commandList, executor) {
  override val cells: Iterable<ICell>

  init {
    // Null cells are dropped, and each remaining cell gets its back-reference here, before any
    // lookup can reach it.
    this.cells = cells.filterNotNull().onEach { it.command = this }
  }

  override fun findCell(position: Int) = cells.firstOrNull { it.containsPos(position) }

  override val lastCell: ICell?
    get() = cells.lastOrNull()

  override val debugDescription: String get() {
    val sb = StringBuilder()
    var first = true
    var executorAdded = false
    cells.forEach { c ->
      val executor = commandExecutor
      // field value cells are described once by the executor
      val toAdd = if (c is FieldValueCell && executor != null) {
        // For example, three FieldValueCells with an executor produce one executor description,
        // not three.
        if (!executorAdded) {
          executorAdded = true
          executor.debugDescription
        } else null
      } else c.debugDescription
      if (toAdd != null) {
        if (!first) sb.append(" ") else first = false
        sb.append(toAdd)
      }
    }
    return sb.toString()
  }

  /**
   * With no error cell, the text runs from the first cell's start to the last cell's end; first()
   * throws when there are no cells.
   */
  override val text get() = firstErrorCell?.text ?: commandList.text.substring(
    cells.first().start,
    cells.last().end
  )
}

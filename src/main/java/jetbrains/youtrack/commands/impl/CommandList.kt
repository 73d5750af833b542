/*
 * Holds the commands parsed from one command text in insertion order and indexes them by their
 * executor's field, so an executor can be fetched per field. Cell lists, indexes, suggestions and
 * delete or error checks are recomputed from the commands on each call. execute runs every
 * executor against each selected issue, flushing between pages of issues.
 */
package jetbrains.youtrack.commands.impl

import java.util.LinkedList
import jetbrains.youtrack.api.commands.ICell
import jetbrains.youtrack.api.commands.ICommand
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.context.ICommandContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.commands.impl.cell.CommandTypeCell
import jetbrains.youtrack.core.flush
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.parser.api.IPrefixTreesData
import jetbrains.youtrack.parser.api.IWord
import jetbrains.youtrack.parser.base.SuggestItem

class CommandList(
  text: String,
  override val tokens: List<IWord>,
  override val prefixTrees: IPrefixTreesData,
  override val context: ICommandContext
) : ICommandList {
  override val text: String = text

  private val _commands = LinkedList<ICommand>()
  /**
   * Keeps one entry per field, so a later command on the same field replaces the earlier one here.
   */
  private val fieldToCommand = mutableMapOf<IField, ICommand>()

  override fun addCommand(command: ICommand?) {
    if (command == null) return
    _commands.add(command)

    command.commandExecutor?.field?.let {
      fieldToCommand[it] = command
    }
  }

  fun removeCommand(command: ICommand?) {
    if (command == null) return
    _commands.remove(command)

    // The field entry goes too when it maps to this command, so getCommandExecutor no longer finds
    // it by that field.
    command.commandExecutor?.field?.let {
      fieldToCommand.remove(it, command)
    }
  }

  override val commands get() = _commands as Iterable<ICommand>

  /**
   * Keeps commands that have an executor or are errors; a command with neither is left out.
   */
  override val validCommands get() = _commands.filter { it.commandExecutor != null || it.isError }

  fun getCommandExecutor(category: IField): ICommandExecutor? = fieldToCommand[category]?.commandExecutor

  private fun findCell(pos: Int) = _commands.firstNotNullOfOrNull { it.findCell(pos) }

  override val lastCell: ICell?
    get() = _commands.lastOrNull()?.lastCell

  override val cells get() = _commands.flatMap { it.cells }

  override fun getCellIndex(cell: ICell) = cells.indexOf(cell).also {
    if (it < 0) throw IllegalArgumentException("Cell not found.")
  }

  /**
   * Rebuilds the flattened cell list on every call; an index out of range throws.
   */
  override fun getCell(index: Int): ICell = cells.toList()[index]

  override fun execute() = execute(true)

  override fun execute(flushPages: Boolean) {
    var current = 0
    var nextPageStart = 1000
    // sortedBy is stable and false sorts before true, so for each issue non-tail executors run
    // before tail ones and keep their order.
    val executors = _commands.mapNotNull { it.commandExecutor }.sortedBy { it.isTailCommand }
    context.selectedIssues.forEach { issue ->
      if (current++ >= nextPageStart && flushPages) {
        flush()
        nextPageStart += 1000
      }
      executors.forEach { it.execute(issue) }
    }
    // The final flush happens only when at least one issue was processed.
    if (current != 0 && flushPages) flush()
  }

  val debugDescription: String
    get() = _commands.joinToString("") { "[${it.debugDescription}]" }

  override fun getSuggestions(cursorPos: Int) = findCell(cursorPos)?.getSuggestions(cursorPos) ?: SuggestItem.EMPTY

  /**
   * At the moment method returns true iff there are delete command in list of selected commands.
   *
   * @return True iff `cells` contains CommandTypeCell which contains Delete Word
   */
  override fun hasDeleteIssueCommand(): Boolean {
    return cells.any { it is CommandTypeCell && it.isDeleteIssueCommandTypeCell }
  }

  /**
   * The commands' error flags are read inside a transactional block.
   */
  override fun hasErrors(): Boolean = transactional { _commands.any { it.isError } }
}

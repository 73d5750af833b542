/*
 * Shared behaviour for a parsed command made of cells and an optional executor. Error state, quick
 * fixes and the HTML shown to the user are worked out on each read from the cells the subclass
 * supplies and from the current executor.
 */
package jetbrains.youtrack.commands.impl.command

import jetbrains.youtrack.api.commands.CommandQuickFix
import jetbrains.youtrack.api.commands.ICell
import jetbrains.youtrack.api.commands.ICommand
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.commands.impl.executor.DeleteIssueCommandExecutor
import org.apache.commons.lang3.StringEscapeUtils

abstract class AbstractCommand protected constructor(override val commandList: ICommandList,
                                                              executor: ICommandExecutor?) :
        ICommand {

    override var commandExecutor: ICommandExecutor? = executor
        protected set

    /**
     * Null when no cell is in error, so the error flag is just a null check on it.
     */
    protected val firstErrorCell: ICell?
        get() = cells.firstOrNull { it.isError }

    override val isError: Boolean
        get() {
            return firstErrorCell != null
        }

    override val isDelete: Boolean
        get() {
            val executor = commandExecutor
            return executor is DeleteIssueCommandExecutor
        }

    /**
     * Invalid or unresolved input shows as the escaped raw text. Otherwise the executor's
     * presentation is used, which may itself be null.
     */
    override val htmlText: String?
        get() {
            val html: String?
            if (isError || commandExecutor == null) {
                html = StringEscapeUtils.escapeHtml4(text)
            } else {
                html = commandExecutor?.presentation
            }
            return html
        }

    /**
     * Builds a new list on each read, joining every cell's fixes in cell order.
     */
    override val quickFixes: Collection<CommandQuickFix>
        get() {
            val all = arrayListOf<CommandQuickFix>()
            cells.forEach { it -> all.addAll(it.quickFix) }
            return all
        }
}

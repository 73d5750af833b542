/*
 * Supplies default cell values (empty text, no error, no quick fixes) and gives subclasses the
 * prefix trees, context and tokens of their command's command list.
 */
package jetbrains.youtrack.commands.impl.cell

import jetbrains.youtrack.api.commands.CommandQuickFix
import jetbrains.youtrack.api.commands.ICell
import jetbrains.youtrack.api.commands.ICommand
import jetbrains.youtrack.api.context.ICommandContext
import jetbrains.youtrack.parser.api.IPrefixTreesData
import jetbrains.youtrack.parser.api.IWord

abstract class AbstractCell : ICell {

    override var command: ICommand? = null

    override val text: String get() = ""
    override val isError: Boolean get() = false

    // 3 marks an error cell, 2 a plain one
    override fun getType(): Int = if (isError) 3 else 2
    override val quickFix: Collection<CommandQuickFix> get() = emptyList()

    /**
     * Throws if command is still null, as does context below, so read these only after a command
     * is assigned.
     */
    protected val prefixTrees: IPrefixTreesData get() {
        val commandList = command!!.commandList
        return commandList.prefixTrees
    }

    protected val context: ICommandContext get() {
        val commandList = command!!.commandList
        return commandList.context
    }

    protected val tokens: List<IWord> get() {
        // Here a missing command or token list yields an empty list instead of throwing.
        val commandList = command?.commandList ?: return emptyList()
        return commandList.tokens ?: emptyList()
    }
}

/*
 * Chooses the command parser for the current logged-in user. A banned user gets a parser whose
 * result is a command list with one error cell over the whole text, no commands and no
 * suggestions, and whose execution throws a SecurityException. Any other user gets
 * CommandParserImpl. The check runs on each create call, so a parser already handed out keeps its
 * kind.
 */
package jetbrains.youtrack.commands.impl

import jetbrains.youtrack.api.commands.ICell
import jetbrains.youtrack.api.commands.ICommand
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.ICommandParser
import jetbrains.youtrack.api.context.ICommandContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.commands.impl.cell.ErrorCell
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.parser.api.IPrefixTreesData
import jetbrains.youtrack.parser.api.IWord
import jetbrains.youtrack.parser.base.SuggestItem
import jetbrains.youtrack.parser.impl.WordStringUtil

class CommandParserFactory {
    fun create(): ICommandParser {
        // The ban is read only here, when the parser is created, not again during parse.
        if (loggedInUser.banned) {
            return NoAccessParser()
        }

        return CommandParserImpl()
    }

    private class NoAccessParser : ICommandParser {

        override fun parse(data: IPrefixTreesData, command: String?, ctx: ICommandContext): ICommandList {
            var cmd = command
            if (cmd == null) {
                // A null command becomes an empty string, so tokenizing always has text to split.
                cmd = ""
            }

            return NoAccessCommandList(cmd, data, ctx)
        }
    }

    private class NoAccessCommandList(override val text: String,
                                      override val prefixTrees: IPrefixTreesData,
                                      override val context: ICommandContext) : ICommandList {

        /**
         * This must be declared before errorCell, because property initializers run in order and
         * errorCell reads tokens.size.
         */
        override val tokens: List<IWord> = WordStringUtil.toWords(text, false, false)

        // A single error cell spans all tokens of the command
        private val errorCell: ErrorCell = ErrorCell(0, tokens.size - 1, getDebugDescription())


        override val cells: List<ErrorCell>
            get() = listOf(errorCell)

        override val lastCell: ErrorCell
            get() = errorCell

        override val commands: List<ICommand>
            get() = listOf()

        override val validCommands: List<ICommand>
            get() = listOf()

        override fun hasErrors(): Boolean {
            return true
        }

        override fun hasDeleteIssueCommand(): Boolean {
            return false
        }

        /**
         * Index 0 is the only cell. Any other index throws.
         */
        override fun getCell(index: Int): ErrorCell {
            if (index == 0) {
                return errorCell
            }
            throw ArrayIndexOutOfBoundsException(index)
        }

        override fun getCellIndex(cell: ICell): Int {
            if (cell == errorCell) {
                return 0
            }
            throw IllegalArgumentException("Cell not found")
        }

        /**
         * Added commands are dropped, so commands and validCommands stay empty.
         */
        override fun addCommand(command: ICommand?) {
        }

        fun removeCommand(command: ICommand?) {
        }

        fun getCommandExecutor(category: IField): ICommandExecutor? {
            return null
        }

        override fun execute() {
            // Delegates with flushPages set to true, so both execute overloads end in the same
            // exception.
            execute(true)
        }

        override fun execute(flushPages: Boolean) {
            // Throws the same message the error cell holds, so no command runs for this user.
            throw SecurityException(getDebugDescription())
        }

        fun getDebugDescription(): String {
            return "User " + loggedInUser.login + " has no access to commands"
        }

        override fun getSuggestions(cursorPos: Int): List<SuggestItem> {
            return listOf()
        }
    }
}

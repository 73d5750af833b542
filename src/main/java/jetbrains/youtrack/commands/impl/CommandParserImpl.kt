package jetbrains.youtrack.commands.impl

import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.ICommandParser
import jetbrains.youtrack.api.context.ICommandContext
import jetbrains.youtrack.parser.api.IPrefixTreesData

open class CommandParserImpl : ICommandParser {
    /**
     * Parses a command string and fills a command list with appropriate commands.
     * The command list may contain errors.
     *
     * @param data the prefix trees to be used in parsing
     * @param command the string to be parsed
     * @return the parsed command list
     */
    override fun parse(data: IPrefixTreesData, command: String?, ctx: ICommandContext): ICommandList {
        val commandText = command ?: ""

        val parserData = CommandParserData(data, ctx, commandText)
        val machine = createStateMachine(parserData)

        // The machine, not this loop, moves currentToken; each transition must advance it or the
        // loop never ends.
        while (parserData.currentToken < parserData.tokens.size) {
            val word = parserData.tokens[parserData.currentToken].word
            machine.transition(CommandParserEvent.Token(word))
        }
        // Eof is sent once after the last token, also when the text has no tokens.
        machine.transition(CommandParserEvent.Eof)

        return parserData.commandList
    }
}

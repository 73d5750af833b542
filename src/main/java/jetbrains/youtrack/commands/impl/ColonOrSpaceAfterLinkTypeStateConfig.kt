/*
 * Handles the token after a link type: a space moves to reading the issue id to remove or add, and
 * any other token reports an unexpected linked issue id.
 */
package jetbrains.youtrack.commands.impl

import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.commands.impl.CommandParserEvent.*
import jetbrains.youtrack.commands.impl.CommandParserState.*

internal object ColonOrSpaceAfterLinkTypeStateConfig: StateDefinitionBuilderCreator<ColonOrSpaceAfterLinkType> {
    override fun invoke(state: StateDefinitionBuilder<ColonOrSpaceAfterLinkType>) {
        with(state) {
            // A colon is consumed and the state stays, so the space after it leads to the issue id.
            on(matchToken(LinkTypeColonMatch), LinkTypeColonHandler(this))
            on(matchToken(LinkTypeSpaceMatch)) {
                // Move past the space first, so the issue id state starts at the next token.
                data.currentToken++
                val commandType = data.commandType
                // A missing command type counts as add; only a remove command goes to
                // IssueIdToRemove.
                if (commandType != null && commandType.predefinedCommandType == PredefinedCommandType.remove) {
                    transitionTo(IssueIdToRemove(data))
                }
                else {
                    transitionTo(IssueIdToAdd(data))
                }
            }
            // Any other token ends the link: the error is recorded and parsing restarts from
            // Start.
            on(matchToken { true }) {
                data.unexpectedLinkedIssueId()

                transitionTo(Start(data))
            }
            on(Eof) {
                // At end of input a command is still built if a factory is set; otherwise the
                // missing id is reported, and the parser stays in this state.
                val commandFactory = data.commandFactory
                if (commandFactory != null) {
                    data.createCommand(commandFactory)
                } else {
                    data.unexpectedLinkedIssueId()
                }
                dontTransition()
            }
        }
    }
}

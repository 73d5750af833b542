package jetbrains.youtrack.commands.impl

import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.commands.impl.CommandParserEvent.*
import jetbrains.youtrack.commands.impl.CommandParserState.*

internal object ColonOrSpaceAfterLinkTypeStateConfig: StateDefinitionBuilderCreator<ColonOrSpaceAfterLinkType> {
    override fun invoke(state: StateDefinitionBuilder<ColonOrSpaceAfterLinkType>) {
        with(state) {
            on(matchToken(colonOrSpaceTokenMatcher1)) colonOrSpaceTokenTransition2@ {
                // Consume the separator so the next state starts at the issue id token.
                data.currentToken++
                val commandType = data.commandType
                // A null command type takes the add branch; only remove commands go to
                // IssueIdToRemove.
                if (commandType != null && commandType.predefinedCommandType == PredefinedCommandType.remove) {
                    transitionTo(IssueIdToRemove(data))
                }
                else {
                    transitionTo(IssueIdToAdd(data))
                }
            }
            // Same handling as the first separator matcher; keep both in step.
            on(matchToken(colonOrSpaceTokenMatcher3)) colonOrSpaceTokenTransition3@ {
                data.currentToken++
                val commandType = data.commandType
                if (commandType != null && commandType.predefinedCommandType == PredefinedCommandType.remove) {
                    transitionTo(IssueIdToRemove(data))
                }
                else {
                    transitionTo(IssueIdToAdd(data))
                }
            }
            on(matchToken { true }) firstLabeledExpressionTransition@ {
                data.unexpectedLinkedIssueId()

                transitionTo(Start(data))
            }
            // Input may end right after the link type; a command is still built when a factory is
            // set.
            on(Eof) {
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

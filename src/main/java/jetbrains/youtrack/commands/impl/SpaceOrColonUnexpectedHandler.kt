/*
 * Handles a token after a field name that the colon and space rules did not take. It reports an
 * unexpected value for the field and sends parsing back to Start with the same shared data, where
 * the next command is read.
 */
package jetbrains.youtrack.commands.impl

import com.tinder.StateMachine

class SpaceOrColonUnexpectedHandler(
    private val state: StateMachine.GraphBuilder<CommandParserState, CommandParserEvent, Any>.StateDefinitionBuilder<CommandParserState.SpaceOrColonAfterFieldName>
) : (CommandParserState.SpaceOrColonAfterFieldName, CommandParserEvent.Token) -> StateMachine.Graph.State.TransitionTo<CommandParserState, Any> {
    override fun invoke(
        currentState: CommandParserState.SpaceOrColonAfterFieldName,
        token: CommandParserEvent.Token
    ): StateMachine.Graph.State.TransitionTo<CommandParserState, Any> {
        currentState.data.unexpectedValueForField()
        return with(state) {
            currentState.transitionTo(
                CommandParserState.Start(currentState.data),
            )
        }
    }
}

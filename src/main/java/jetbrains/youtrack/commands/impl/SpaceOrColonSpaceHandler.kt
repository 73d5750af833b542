/*
 * Handles a space after a field name. It moves the shared token position past the space, then
 * chooses the next state by the kind of field. Work fields go to WorkTypeOrDateOrPeriod, and every
 * other field goes to FieldValue; both states wrap the same data.
 */
package jetbrains.youtrack.commands.impl

import com.tinder.StateMachine

class SpaceOrColonSpaceHandler(
    private val state: StateMachine.GraphBuilder<CommandParserState, CommandParserEvent, Any>.StateDefinitionBuilder<CommandParserState.SpaceOrColonAfterFieldName>
) : (CommandParserState.SpaceOrColonAfterFieldName, CommandParserEvent.Token) -> StateMachine.Graph.State.TransitionTo<CommandParserState, Any> {
    override fun invoke(
        currentState: CommandParserState.SpaceOrColonAfterFieldName,
        token: CommandParserEvent.Token
    ): StateMachine.Graph.State.TransitionTo<CommandParserState, Any> {
        // Both branches advance the position before the transition, so the next state begins
        // reading after the space.
        return if (currentState.data.isWorkField()) {
            currentState.data.currentToken++
            with(state) {
                currentState.transitionTo(
                    CommandParserState.WorkTypeOrDateOrPeriod(currentState.data),
                )
            }
        } else {
            currentState.data.currentToken++
            with(state) {
                currentState.transitionTo(
                    CommandParserState.FieldValue(currentState.data),
                )
            }
        }
    }
}

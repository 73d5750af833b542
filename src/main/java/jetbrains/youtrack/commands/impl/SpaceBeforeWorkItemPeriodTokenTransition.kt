/*
 * Consumes the space between a work item date and its period, then moves the parser to
 * WorkItemPeriod with the same shared data.
 */
package jetbrains.youtrack.commands.impl

import com.tinder.StateMachine

internal class SpaceBeforeWorkItemPeriodTokenTransition(val stateBuilder: StateMachine.GraphBuilder<CommandParserState, CommandParserEvent, Any>.StateDefinitionBuilder<CommandParserState.SpaceBeforeWorkItemPeriod>)
    : kotlin.Function2<CommandParserState.SpaceBeforeWorkItemPeriod, CommandParserEvent.Token, StateMachine.Graph.State.TransitionTo<CommandParserState, Any>> {
    override operator fun invoke(state: CommandParserState.SpaceBeforeWorkItemPeriod, token: CommandParserEvent.Token): StateMachine.Graph.State.TransitionTo<CommandParserState, Any> {
        // Steps currentToken past the space token, for example from 4 to 5; no other line in this
        // transition changes it.
        state.data.currentToken = (state.data.currentToken) + 1
        return with(stateBuilder) { state.transitionTo(CommandParserState.WorkItemPeriod(state.data)) }
    }
}

/*
 * Handles a non-space token that arrives where a space before the work period was expected: it
 * reports the work period as unexpected and sends the parser back to Start.
 */
package jetbrains.youtrack.commands.impl

import com.tinder.StateMachine

internal class SpaceBeforeWorkItemPeriodAnyTokenTransition(val stateBuilder: StateMachine.GraphBuilder<CommandParserState, CommandParserEvent, Any>.StateDefinitionBuilder<CommandParserState.SpaceBeforeWorkItemPeriod>)
    : kotlin.Function2<CommandParserState.SpaceBeforeWorkItemPeriod, CommandParserEvent.Token, StateMachine.Graph.State.TransitionTo<CommandParserState, Any>> {
    override operator fun invoke(state: CommandParserState.SpaceBeforeWorkItemPeriod, token: CommandParserEvent.Token): StateMachine.Graph.State.TransitionTo<CommandParserState, Any> {
        state.data.unexpectedWorkPeriod()
        // Start receives the same data object, so whatever the report recorded carries over.
        return with(stateBuilder) { state.transitionTo(CommandParserState.Start(state.data)) }
    }
}

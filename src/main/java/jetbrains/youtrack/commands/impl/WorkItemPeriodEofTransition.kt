/*
 * Handles input that ends after the space that follows a work item date, before any period token.
 * It reports the missing period, and the machine stays in WorkItemPeriod instead of returning to
 * Start.
 */
package jetbrains.youtrack.commands.impl

import com.tinder.StateMachine

internal class WorkItemPeriodEofTransition(val stateBuilder: StateMachine.GraphBuilder<CommandParserState, CommandParserEvent, Any>.StateDefinitionBuilder<CommandParserState.WorkItemPeriod>)
    : kotlin.Function2<CommandParserState.WorkItemPeriod, CommandParserEvent.Eof, StateMachine.Graph.State.TransitionTo<CommandParserState, Any>> {
    override operator fun invoke(state: CommandParserState.WorkItemPeriod, eof: CommandParserEvent.Eof): StateMachine.Graph.State.TransitionTo<CommandParserState, Any> {
        state.data.unexpectedWorkPeriod()
        return with(stateBuilder) { state.dontTransition() }
    }
}

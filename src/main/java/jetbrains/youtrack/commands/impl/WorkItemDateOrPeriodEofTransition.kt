/*
 * Handles input that ends where a work item date or period was expected. It reports the value as
 * unexpected through unexpectedWorkDateOrPeriod, and the machine stays in WorkItemDateOrPeriod
 * instead of returning to Start.
 */
package jetbrains.youtrack.commands.impl

import com.tinder.StateMachine

internal class WorkItemDateOrPeriodEofTransition(val stateBuilder: StateMachine.GraphBuilder<CommandParserState, CommandParserEvent, Any>.StateDefinitionBuilder<CommandParserState.WorkItemDateOrPeriod>)
    : kotlin.Function2<CommandParserState.WorkItemDateOrPeriod, CommandParserEvent.Eof, StateMachine.Graph.State.TransitionTo<CommandParserState, Any>> {
    override operator fun invoke(state: CommandParserState.WorkItemDateOrPeriod, eof: CommandParserEvent.Eof): StateMachine.Graph.State.TransitionTo<CommandParserState, Any> {
        state.data.unexpectedWorkDateOrPeriod()
        return with(stateBuilder) { state.dontTransition() }
    }
}

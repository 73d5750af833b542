/*
 * Handles input that ends right after a work item date, while a space and a period were still
 * expected. It reports the work period as unexpected through the shared data, and dontTransition
 * keeps the machine in SpaceBeforeWorkItemPeriod instead of moving it.
 */
package jetbrains.youtrack.commands.impl

import com.tinder.StateMachine

internal class SpaceBeforeWorkItemPeriodEofTransition(val stateBuilder: StateMachine.GraphBuilder<CommandParserState, CommandParserEvent, Any>.StateDefinitionBuilder<CommandParserState.SpaceBeforeWorkItemPeriod>)
    : kotlin.Function2<CommandParserState.SpaceBeforeWorkItemPeriod, CommandParserEvent.Eof, StateMachine.Graph.State.TransitionTo<CommandParserState, Any>> {
    override operator fun invoke(state: CommandParserState.SpaceBeforeWorkItemPeriod, eof: CommandParserEvent.Eof): StateMachine.Graph.State.TransitionTo<CommandParserState, Any> {
        state.data.unexpectedWorkPeriod()
        return with(stateBuilder) { state.dontTransition() }
    }
}

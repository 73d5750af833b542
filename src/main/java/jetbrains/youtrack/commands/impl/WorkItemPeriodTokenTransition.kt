/*
 * Parses the token that follows the date and its space as a work duration. On success it records
 * the value as the work item period; otherwise it reports an unexpected period.
 */
package jetbrains.youtrack.commands.impl

import com.tinder.StateMachine

internal class WorkItemPeriodTokenTransition(val stateBuilder: StateMachine.GraphBuilder<CommandParserState, CommandParserEvent, Any>.StateDefinitionBuilder<CommandParserState.WorkItemPeriod>)
    : kotlin.Function2<CommandParserState.WorkItemPeriod, CommandParserEvent.Token, StateMachine.Graph.State.TransitionTo<CommandParserState, Any>> {
    override operator fun invoke(state: CommandParserState.WorkItemPeriod, token: CommandParserEvent.Token): StateMachine.Graph.State.TransitionTo<CommandParserState, Any> {
        if(state.data.tryWorkDurationValue())
            state.data.processWorkItemPeriod()
        else
            state.data.unexpectedWorkPeriod()
        // Both branches go back to Start, so parsing continues from Start whichever one ran.
        return with(stateBuilder) { state.transitionTo(CommandParserState.Start(state.data)) }
    }
}

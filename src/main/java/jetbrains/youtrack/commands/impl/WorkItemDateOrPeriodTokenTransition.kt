/*
 * Decides what the token at the work item position holds. If it parses as a date or a duration,
 * the command factory on the shared data picks the branch. A date-period field value is recorded
 * as the work date, and the parser then waits for a space and a period. Any other value is
 * recorded as the period, and parsing restarts at Start.
 */
package jetbrains.youtrack.commands.impl

import com.tinder.StateMachine
import jetbrains.charisma.parser.dateFieldService
import jetbrains.youtrack.api.parser.IFieldValue

internal class WorkItemDateOrPeriodTokenTransition(val stateBuilder: StateMachine.GraphBuilder<CommandParserState, CommandParserEvent, Any>.StateDefinitionBuilder<CommandParserState.WorkItemDateOrPeriod>)
    : kotlin.Function2<CommandParserState.WorkItemDateOrPeriod, CommandParserEvent.Token, StateMachine.Graph.State.TransitionTo<CommandParserState, Any>> {
    override operator fun invoke(state: CommandParserState.WorkItemDateOrPeriod, token: CommandParserEvent.Token): StateMachine.Graph.State.TransitionTo<CommandParserState, Any> {
        if(state.data.tryWorkDateOrDurationValue()) {
            val factory = state.data.commandFactory
            // a date value may be followed by a period, otherwise the value is the period itself
            return if(factory is IFieldValue<*> && dateFieldService.isDatePeriodFieldValue(factory)) {
                state.data.processWorkItemDate()
                with(stateBuilder) { state.transitionTo(CommandParserState.SpaceBeforeWorkItemPeriod(state.data)) }
            } else {
                state.data.processWorkItemPeriod()
                with(stateBuilder) { state.transitionTo(CommandParserState.Start(state.data)) }
            }
        } else {
            // A token that parses as neither a date nor a duration is reported, and it also leads
            // back to Start, the same as a successful period.
            state.data.unexpectedWorkDateOrPeriod()
            return with(stateBuilder) { state.transitionTo(CommandParserState.Start(state.data)) }
        }
    }
}

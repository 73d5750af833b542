/*
 * Sets up the WorkItemPeriod state. Every token goes to the period transition, which always
 * returns to Start. End of input goes to the Eof transition, which reports the missing period and
 * leaves the state unchanged.
 */
package jetbrains.youtrack.commands.impl

import com.tinder.StateMachine

internal object WorkItemPeriodStateConfig : kotlin.Function1<StateMachine.GraphBuilder<CommandParserState, CommandParserEvent, Any>.StateDefinitionBuilder<CommandParserState.WorkItemPeriod>, kotlin.Unit> {
    override operator fun invoke(stateBuilder: StateMachine.GraphBuilder<CommandParserState, CommandParserEvent, Any>.StateDefinitionBuilder<CommandParserState.WorkItemPeriod>): kotlin.Unit {
        stateBuilder.on(matchToken(WorkItemPeriodAnyTokenMatcher), WorkItemPeriodTokenTransition(stateBuilder))
        // end of input is matched by equality with the Eof event
        stateBuilder.on(StateMachine.Matcher.any<CommandParserEvent, CommandParserEvent.Eof>(CommandParserEvent.Eof::class.java).where { this == CommandParserEvent.Eof },
            WorkItemPeriodEofTransition(stateBuilder))
    }
}

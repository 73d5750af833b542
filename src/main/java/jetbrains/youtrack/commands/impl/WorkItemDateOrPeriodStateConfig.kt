package jetbrains.youtrack.commands.impl

import com.tinder.StateMachine

/**
 * Registers the token and end-of-input handlers for the WorkItemDateOrPeriod state.
 */
internal object WorkItemDateOrPeriodStateConfig : kotlin.Function1<StateMachine.GraphBuilder<CommandParserState, CommandParserEvent, Any>.StateDefinitionBuilder<CommandParserState.WorkItemDateOrPeriod>, kotlin.Unit> {
    override operator fun invoke(stateBuilder: StateMachine.GraphBuilder<CommandParserState, CommandParserEvent, Any>.StateDefinitionBuilder<CommandParserState.WorkItemDateOrPeriod>): kotlin.Unit {
        // Every token reaches the transition, which tries it as a date or a period.
        // No other token handler is registered here.
        stateBuilder.on(matchToken(AnyTokenMatcher), WorkItemDateOrPeriodTokenTransition(stateBuilder))
        // end of input is matched by equality with the Eof event
        stateBuilder.on(StateMachine.Matcher.any<CommandParserEvent, CommandParserEvent.Eof>(CommandParserEvent.Eof::class.java).where { this == CommandParserEvent.Eof },
            WorkItemDateOrPeriodEofTransition(stateBuilder))
    }
}

/*
 * Sets up the SpaceBeforeWorkItemPeriod state with three handlers. A space token moves on to
 * WorkItemPeriod, and any other token reports an error and returns to Start. End of input reports
 * an error without changing state.
 */
package jetbrains.youtrack.commands.impl

import com.tinder.StateMachine

internal object SpaceBeforeWorkItemPeriodStateConfig : kotlin.Function1<StateMachine.GraphBuilder<CommandParserState, CommandParserEvent, Any>.StateDefinitionBuilder<CommandParserState.SpaceBeforeWorkItemPeriod>, kotlin.Unit> {
    override operator fun invoke(stateBuilder: StateMachine.GraphBuilder<CommandParserState, CommandParserEvent, Any>.StateDefinitionBuilder<CommandParserState.SpaceBeforeWorkItemPeriod>): kotlin.Unit {
        // Registered before the catch-all below, so space tokens reach this handler: the state
        // machine uses the first entry that matches.
        stateBuilder.on(matchToken(SpaceTokenMatcher), SpaceBeforeWorkItemPeriodTokenTransition(stateBuilder))
        stateBuilder.on(matchToken(SpaceBeforeWorkItemPeriodAnyTokenMatcher), SpaceBeforeWorkItemPeriodAnyTokenTransition(stateBuilder))
        // end of input is matched by equality with the Eof event
        stateBuilder.on(StateMachine.Matcher.any<CommandParserEvent, CommandParserEvent.Eof>(CommandParserEvent.Eof::class.java).where { this == CommandParserEvent.Eof },
            SpaceBeforeWorkItemPeriodEofTransition(stateBuilder))
    }
}

package jetbrains.youtrack.commands.impl

import com.tinder.StateMachine

/**
 * This state expects exactly one space token.
 */
internal val spaceBeforeWorkItemDateOrPeriodState: StateMachine.GraphBuilder<CommandParserState, CommandParserEvent, Any>.StateDefinitionBuilder<CommandParserState.SpaceBeforeWorkItemDateOrPeriod>.() -> Unit = {
    on(matchToken { isSpace() }) {
        // Consumes the space so the next state starts at the following token.
        data.currentToken++
        transitionTo(CommandParserState.WorkItemDateOrPeriod(data))
    }

    // reports a parsing error when a space is expected after the work item type name
    on(matchToken(AlwaysTrueTokenMatcher)) {
        // Reached only for non-space tokens, since the space transition above matches first.
        data.unexpectedWorkDateOrPeriod()
        transitionTo(CommandParserState.Start(data))
    }

    // reports a parsing error when eof occurs instead of a space after the work item type name
    on(CommandParserEvent.Eof) {
        data.unexpectedWorkDateOrPeriod()
        dontTransition()
    }
}

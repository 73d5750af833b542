/*
 * Registers the rules of the state that follows a field name on a state machine builder. A colon,
 * a space, any other token and end of input each get their own handler, and all handlers are built
 * with the same builder. The colon and space rules are registered before the catch-all rule, whose
 * matcher also accepts colons and spaces.
 */
package jetbrains.youtrack.commands.impl

import com.tinder.StateMachine

object SpaceOrColonState :
        (StateMachine.GraphBuilder<CommandParserState, CommandParserEvent, Any>.StateDefinitionBuilder<CommandParserState.SpaceOrColonAfterFieldName>) -> Unit {
    override fun invoke(
        state: StateMachine.GraphBuilder<CommandParserState, CommandParserEvent, Any>.StateDefinitionBuilder<CommandParserState.SpaceOrColonAfterFieldName>
    ) {
        state.on<CommandParserEvent.Token>(
            matchToken(SpaceOrColonColonMatch),
            SpaceOrColonColonHandler(state)
        )
        state.on<CommandParserEvent.Token>(
            matchToken(SpaceOrColonSpaceMatch),
            SpaceOrColonSpaceHandler(state)
        )
        // Keep this rule after the colon and space rules, because SpaceOrColonAnyMatch returns
        // true for every token.
        state.on<CommandParserEvent.Token>(
            matchToken(SpaceOrColonAnyMatch),
            SpaceOrColonUnexpectedHandler(state)
        )
        // End of input is matched by its class and then narrowed by EofFilter to the
        // CommandParserEvent.Eof object.
        state.on<CommandParserEvent.Eof>(
            StateMachine.Matcher.any<CommandParserEvent, CommandParserEvent.Eof>(CommandParserEvent.Eof::class.java)
                .where(EofFilter(CommandParserEvent.Eof)),
            SpaceOrColonEofHandler(state)
        )
    }
}

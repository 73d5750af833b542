/*
 * Registers the rules of the field-name-or-value state on a state machine builder. Tokens go to
 * FieldNameOrValueTokenHandler, and an end-of-input event equal to CommandParserEvent.Eof goes to
 * FieldNameOrValueEofHandler. Both handlers get the same builder, which they use to build their
 * transitions.
 */
package jetbrains.youtrack.commands.impl

import com.tinder.StateMachine

object FieldNameOrValueState :
        (StateMachine.GraphBuilder<CommandParserState, CommandParserEvent, Any>.StateDefinitionBuilder<CommandParserState.FieldNameOrFieldValue>) -> Unit {
    override fun invoke(
        state: StateMachine.GraphBuilder<CommandParserState, CommandParserEvent, Any>.StateDefinitionBuilder<CommandParserState.FieldNameOrFieldValue>
    ) {
        // FieldNameOrValueTokenMatch accepts every token, so every word in this state reaches the
        // token handler.
        state.on<CommandParserEvent.Token>(
            matchToken(FieldNameOrValueTokenMatch),
            FieldNameOrValueTokenHandler(state)
        )
        // The event is matched first by its class and then by EofFilter against the
        // CommandParserEvent.Eof object.
        state.on<CommandParserEvent.Eof>(
            StateMachine.Matcher.any<CommandParserEvent, CommandParserEvent.Eof>(CommandParserEvent.Eof::class.java)
                .where(EofFilter(CommandParserEvent.Eof)),
            FieldNameOrValueEofHandler(state)
        )
    }
}

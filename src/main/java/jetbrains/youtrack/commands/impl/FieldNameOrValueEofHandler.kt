/*
 * Handles end of input while the parser still expects a field name or value. It reports the
 * pending word as unexpected on the shared parse data and leaves the machine in its current state.
 */
package jetbrains.youtrack.commands.impl

import com.tinder.StateMachine

class FieldNameOrValueEofHandler(
    private val state: StateMachine.GraphBuilder<CommandParserState, CommandParserEvent, Any>.StateDefinitionBuilder<CommandParserState.FieldNameOrFieldValue>
) : (CommandParserState.FieldNameOrFieldValue, CommandParserEvent.Eof) -> StateMachine.Graph.State.TransitionTo<CommandParserState, Any> {
    override fun invoke(
        currentState: CommandParserState.FieldNameOrFieldValue,
        eof: CommandParserEvent.Eof
    ): StateMachine.Graph.State.TransitionTo<CommandParserState, Any> {
        // No word remains to be read, so the parser records the error and does not move to another
        // state.
        currentState.data.unexpectedFieldOrValue()
        return with(state) { currentState.dontTransition() }
    }
}

/*
 * Handles end of input right after a field name. When the shared data holds a command factory, the
 * command is created with it; otherwise the field is reported as lacking a usable value.
 */
package jetbrains.youtrack.commands.impl

import com.tinder.StateMachine

class SpaceOrColonEofHandler(
    private val state: StateMachine.GraphBuilder<CommandParserState, CommandParserEvent, Any>.StateDefinitionBuilder<CommandParserState.SpaceOrColonAfterFieldName>
) : (CommandParserState.SpaceOrColonAfterFieldName, CommandParserEvent.Eof) -> StateMachine.Graph.State.TransitionTo<CommandParserState, Any> {
    override fun invoke(
        currentState: CommandParserState.SpaceOrColonAfterFieldName,
        eof: CommandParserEvent.Eof
    ): StateMachine.Graph.State.TransitionTo<CommandParserState, Any> {
        val factory = currentState.data.commandFactory
        // Without a command factory the field has no usable value
        factory?.let {
            currentState.data.createCommand(factory)
        } ?: currentState.data.unexpectedValueForField()
        // End of input leaves nothing more to read, so the machine stays in this state in both
        // cases.
        return with(state) { currentState.dontTransition() }
    }
}

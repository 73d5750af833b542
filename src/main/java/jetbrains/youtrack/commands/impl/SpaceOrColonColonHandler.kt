/*
 * Handles a colon after a field name. It moves the shared token position past the colon and stays
 * in SpaceOrColonAfterFieldName, so a following space can still lead on to the value.
 */
package jetbrains.youtrack.commands.impl

import com.tinder.StateMachine

class SpaceOrColonColonHandler(
    private val state: StateMachine.GraphBuilder<CommandParserState, CommandParserEvent, Any>.StateDefinitionBuilder<CommandParserState.SpaceOrColonAfterFieldName>
) : (CommandParserState.SpaceOrColonAfterFieldName, CommandParserEvent.Token) -> StateMachine.Graph.State.TransitionTo<CommandParserState, Any> {
    override fun invoke(
        currentState: CommandParserState.SpaceOrColonAfterFieldName,
        token: CommandParserEvent.Token
    ): StateMachine.Graph.State.TransitionTo<CommandParserState, Any> {
        // The position lives in the shared data, so later states continue from the token after the
        // colon.
        currentState.data.currentToken++
        return with(state) { currentState.dontTransition() }
    }
}

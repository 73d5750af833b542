/*
 * Handles a colon after a link type. It moves the shared token position past the colon and stays
 * in ColonOrSpaceAfterLinkType, so the next token is handled by the same state.
 */
package jetbrains.youtrack.commands.impl

import com.tinder.StateMachine

class LinkTypeColonHandler(
    private val state: StateMachine.GraphBuilder<CommandParserState, CommandParserEvent, Any>.StateDefinitionBuilder<CommandParserState.ColonOrSpaceAfterLinkType>
) : (CommandParserState.ColonOrSpaceAfterLinkType, CommandParserEvent.Token) -> StateMachine.Graph.State.TransitionTo<CommandParserState, Any> {
    override fun invoke(
        currentState: CommandParserState.ColonOrSpaceAfterLinkType,
        token: CommandParserEvent.Token
    ): StateMachine.Graph.State.TransitionTo<CommandParserState, Any> {
        // currentToken lives in the shared data, so the increment is seen by every later state.
        currentState.data.currentToken++
        return with(state) { currentState.dontTransition() }
    }
}

/*
 * Handles a token that arrives while the parser waits for the issue id of a link to remove. If the
 * id is accepted, a remove-link command is built; otherwise it falls back to a plain command or
 * reports an unexpected id.
 */
package jetbrains.youtrack.commands.impl

import com.tinder.StateMachine

internal class IssueIdToRemoveTokenTransition(val stateBuilder: StateMachine.GraphBuilder<CommandParserState, CommandParserEvent, Any>.StateDefinitionBuilder<CommandParserState.IssueIdToRemove>)
    : kotlin.Function2<CommandParserState.IssueIdToRemove, CommandParserEvent.Token, StateMachine.Graph.State.TransitionTo<CommandParserState, Any>> {
    override operator fun invoke(state: CommandParserState.IssueIdToRemove, token: CommandParserEvent.Token): StateMachine.Graph.State.TransitionTo<CommandParserState, Any> {
      val data = state.data
      if (data.tryIssueId(true)) {
        data.createRemoveLinkCommand()
      } else {
        // Fall back to a plain command when the token is not a linked issue id
        data.commandFactory?.let { data.createCommand(it) } ?: data.unexpectedLinkedIssueId()
      }
      // transitionTo is only reachable inside the state builder's scope; the parser returns to
      // Start with the same data object.
      return with(stateBuilder) { state.transitionTo(CommandParserState.Start(data)) }
    }
}

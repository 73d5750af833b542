/*
 * Handles the parser state that expects an issue id to add. Any token becomes a link command when
 * tryIssueId(false) succeeds and a link type is set. Otherwise the pending command factory is
 * used, or unexpectedIssueId is reported when there is none.
 */
package jetbrains.youtrack.commands.impl

import com.tinder.StateMachine

internal object IssueIdToAddState : (StateMachine.GraphBuilder<CommandParserState, CommandParserEvent, Any>.StateDefinitionBuilder<CommandParserState.IssueIdToAdd>) -> Unit {
  override fun invoke(builder: StateMachine.GraphBuilder<CommandParserState, CommandParserEvent, Any>.StateDefinitionBuilder<CommandParserState.IssueIdToAdd>) {
    with(builder) {
      on(matchToken { true }) { token: CommandParserEvent.Token ->
        val linkType = data.linkType
        when {
          data.tryIssueId(false) -> {
            when {
              linkType != null -> {
                data.createLinkCommand(linkType)
              }
              else -> data.commandFactory?.let { data.createCommand(it) } ?: data.unexpectedIssueId()
            }
          }
          else -> {
            data.commandFactory?.let { data.createCommand(it) } ?: data.unexpectedIssueId()
          }
        }
        // After any single token, parsing returns to Start with the same data.
        transitionTo(CommandParserState.Start(data))
      }
      // At the end of input, the pending command is built without trying an issue id, and the
      // state is left unchanged.
      on(CommandParserEvent.Eof) { _: CommandParserEvent.Eof ->
        data.commandFactory?.let { data.createCommand(it) } ?: data.unexpectedIssueId()
        dontTransition()
      }
    }
  }
}

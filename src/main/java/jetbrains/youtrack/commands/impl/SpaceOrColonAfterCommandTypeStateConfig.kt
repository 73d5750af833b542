/*
 * Sets up the state after a command type, consuming separators and handing off to issue-id or
 * field parsing. A colon is skipped in place, a space moves on, and any other token reports an
 * error and restarts.
 */
package jetbrains.youtrack.commands.impl

import com.tinder.StateMachine

internal object SpaceOrColonAfterCommandTypeStateConfig : (StateMachine.GraphBuilder<CommandParserState, CommandParserEvent, Any>.StateDefinitionBuilder<CommandParserState.SpaceOrColonAfterCommandType>) -> Unit {

  override fun invoke(state: StateMachine.GraphBuilder<CommandParserState, CommandParserEvent, Any>.StateDefinitionBuilder<CommandParserState.SpaceOrColonAfterCommandType>) {
    with(state) {
      on(matchToken { isColon() }) {
        data.currentToken++
        dontTransition()
      }
      // A link type is checked before a command type, so when both are set the next token is read
      // as an issue id.
      on(matchToken { isSpace() }) {
        when {
          data.linkType != null -> {
            data.currentToken++
            transitionTo(CommandParserState.IssueId(data))
          }
          data.commandType != null -> {
            data.currentToken++
            transitionTo(CommandParserState.FieldNameOrFieldValue(data))
          }
          else -> dontTransition()
        }
      }
      // Registered after the colon and space handlers, and on error currentToken stays unchanged.
      on(matchToken { true }) {
        when {
          data.linkType != null -> {
            data.unexpectedIssueId()
            transitionTo(CommandParserState.Start(data))
          }
          data.commandType != null -> {
            data.unexpectedFieldOrValue()
            transitionTo(CommandParserState.Start(data))
          }
          else -> dontTransition()
        }
      }
      // Only a pending link type is reported at end of input.
      on(CommandParserEvent.Eof) {
        when {
          data.linkType != null -> data.unexpectedIssueId()
        }
        dontTransition()
      }
    }
  }
}

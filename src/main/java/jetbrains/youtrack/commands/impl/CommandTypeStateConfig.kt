/*
 * Sets up the command-type parser state, picking the next state from checks on the shared parse
 * data. The checks run in a fixed order and the first true one wins, while end of input never
 * leaves the state.
 */
package jetbrains.youtrack.commands.impl

import com.tinder.StateMachine

internal object CommandTypeStateConfig : (StateMachine.GraphBuilder<CommandParserState, CommandParserEvent, Any>.StateDefinitionBuilder<CommandParserState.CommandType>) -> Unit {

  override fun invoke(state: StateMachine.GraphBuilder<CommandParserState, CommandParserEvent, Any>.StateDefinitionBuilder<CommandParserState.CommandType>) {
    with(state) {
      on(matchToken(AnyTokenMatcher)) {
        when {
          // Comment, delete, vote and unvote return to Start, while composite expects a separator
          // after a field name.
          data.tryCommentCommandType() -> transitionTo(CommandParserState.Start(data))
          data.tryCompositeCommandType() -> transitionTo(CommandParserState.SpaceOrColonAfterFieldName(data))
          data.tryDeleteCommandType() -> transitionTo(CommandParserState.Start(data))
          data.tryVoteCommandType() -> transitionTo(CommandParserState.Start(data))
          data.tryUnvoteCommandType() -> transitionTo(CommandParserState.Start(data))
          else -> transitionTo(CommandParserState.SpaceOrColonAfterCommandType(data))
        }
      }
      on(CommandParserEvent.Eof) {
        when {
          data.tryCommentCommandType() -> dontTransition()
          data.tryDeleteCommandType() -> dontTransition()
          data.tryVoteCommandType() -> dontTransition()
          data.tryUnvoteCommandType() -> dontTransition()
          else -> {
            data.unexpectedFieldOrValue()
            dontTransition()
          }
        }
      }
    }
  }
}

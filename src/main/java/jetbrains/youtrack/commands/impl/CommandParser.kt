/*
 * Builds the Tinder state machine that turns a stream of command tokens into parsed commands.
 * Every state gets the same CommandParserData, so parse progress carries across transitions. Start
 * is defined inline; each other state's handlers come from its own config function.
 */
package jetbrains.youtrack.commands.impl

import com.tinder.StateMachine

import jetbrains.charisma.main.isEmpty

internal fun createStateMachine(parserData: CommandParserData) = StateMachine.create<CommandParserState, CommandParserEvent, Any> {
  initialState(CommandParserState.Start(parserData))

  state<CommandParserState.Start> {
    onEnter(startOnEnter)

    // At end of input, errors are reported only if no command was parsed at all; otherwise the
    // machine stays put.
    on(CommandParserEvent.Eof) {
      if (data.commandList.commands.isEmpty()) {
        data.unexpectedEverything()
      }
      dontTransition()
    }
    // Spaces are recorded but never start a command, so Start keeps waiting for a real token.
    on(matchToken { isSpace() }) {
      data.createSpace()
      dontTransition()
    }
    // Tries each reading of the token in turn: command type, then field name or value, then tag
    // continuation.
    on(matchToken { true }) {
      when {
        data.tryCommandType() ->
          transitionTo(CommandParserState.CommandType(data))
        data.tryFieldNameOrFieldValue() -> {
          val factory = data.commandFactory
          when {
            // A ready factory builds the command at once, and re-entering Start resets the data
            // for the next one; star or unstar still waits for what follows.
            factory != null && !data.isStarUnstar() -> {
              data.createCommand(factory)
              transitionTo(CommandParserState.Start(data))
            }
            else -> transitionTo(CommandParserState.SpaceOrColonAfterFieldName(data))
          }
        }
        // A token that fits nothing else extends a trailing add-tag command instead of failing.
        data.hasAddTagCommandAtTheEnd -> {
          data.updateLastTagCommand()
          dontTransition()
        }
        else -> {
          data.unexpectedEverything()
          dontTransition()
        }
      }
    }
  }

  state<CommandParserState.CommandType> { CommandTypeStateConfig(this) }
  state<CommandParserState.SpaceOrColonAfterCommandType> { SpaceOrColonAfterCommandTypeStateConfig(this) }
  state<CommandParserState.FieldNameOrFieldValue> { FieldNameOrValueState(this) }
  state<CommandParserState.SpaceOrColonAfterFieldName> { SpaceOrColonState(this) }
  state<CommandParserState.ColonOrSpaceAfterLinkType> { ColonOrSpaceAfterLinkTypeStateConfig(this) }
  state<CommandParserState.FieldValue> { FieldValueStateConfig(this) }
  state<CommandParserState.IssueId> { IssueIdStateConfig(this) }
  state<CommandParserState.IssueIdToAdd> { IssueIdToAddState(this) }
  state<CommandParserState.IssueIdToRemove> { issueIdToRemoveState() }
  state<CommandParserState.WorkTypeOrDateOrPeriod> { workTypeOrDateOrPeriodState() }
  state<CommandParserState.SpaceBeforeWorkItemDateOrPeriod> { spaceBeforeWorkItemDateOrPeriodState() }
  state<CommandParserState.WorkItemDateOrPeriod> { WorkItemDateOrPeriodStateConfig(this) }
  state<CommandParserState.SpaceBeforeWorkItemPeriod> { SpaceBeforeWorkItemPeriodStateConfig(this) }
  state<CommandParserState.WorkItemPeriod> { WorkItemPeriodStateConfig(this) }
}

internal typealias StateDefinitionBuilder<S> = StateMachine.GraphBuilder<CommandParserState, CommandParserEvent, Any>.StateDefinitionBuilder<S>
internal typealias StateDefinitionBuilderCreator<S> = (StateDefinitionBuilder<S>) -> Unit

/**
 * Entering Start begins a new command, so what the previous one parsed is cleared.
 */
internal val startOnEnter: CommandParserState.Start.(CommandParserEvent) -> Unit = { data.reset() }

/**
 * Matches only Token events, running the predicate with the token as receiver.
 */
internal fun matchToken(predicate: CommandParserEvent.Token.() -> Boolean) =
  StateMachine.Matcher.any<CommandParserEvent, CommandParserEvent.Token>().where(predicate)

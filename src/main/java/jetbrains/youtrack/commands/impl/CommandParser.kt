package jetbrains.youtrack.commands.impl

import com.tinder.StateMachine

import jetbrains.charisma.main.isEmpty

internal fun createStateMachine(parserData: CommandParserData) = StateMachine.create<CommandParserState, CommandParserEvent, Any> {
  initialState(CommandParserState.Start(parserData))

  state<CommandParserState.Start> {
    onEnter(startOnEnter)

    // At end of input, report an error only when no command was parsed at all.
    on(CommandParserEvent.Eof) {
      if (data.commandList.commands.isEmpty()) {
        data.unexpectedEverything()
      }
      dontTransition()
    }
    on(matchToken { it.isSpace }) {
      data.createSpace()
      dontTransition()
    }
    // Catch-all for any other token. It must stay after the space matcher, because the first
    // matching transition wins.
    on(matchToken { true }) {
      when {
        data.tryCommandType() ->
          transitionTo(CommandParserState.CommandType(data))
        data.tryFieldNameOrFieldValue() -> {
          val factory = data.commandFactory
          when {
            // A resolved factory that is not star/unstar makes a complete command at once.
            // Otherwise look for a colon or space after the field name.
            factory != null && !data.isStarUnstar() -> {
              data.createCommand(factory)
              transitionTo(CommandParserState.Start(data))
            }
            else -> transitionTo(CommandParserState.SpaceOrColonAfterFieldName(data))
          }
        }
        // An unknown token right after an add-tag command updates that command's tag instead of
        // being an error.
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

  state<CommandParserState.CommandType> { commandTypeState() }
  state<CommandParserState.SpaceOrColonAfterCommandType> { spaceOrColonAfterCommandTypeState() }
  state<CommandParserState.FieldNameOrFieldValue> { fieldNameOrFieldValueState() }
  state<CommandParserState.SpaceOrColonAfterFieldName> { spaceOrColonAfterFieldNameState() }
  state<CommandParserState.ColonOrSpaceAfterLinkType> { colonOrSpaceAfterLinkTypeState() }
  state<CommandParserState.FieldValue> { fieldValueState() }
  state<CommandParserState.IssueId> { issueIdState() }
  state<CommandParserState.IssueIdToAdd> { issueIdToAddState() }
  state<CommandParserState.IssueIdToRemove> {
    on(matchToken { true }) {
      if (data.tryIssueId(true)) {
        data.createRemoveLinkCommand()
      } else {
        // Fall back to a plain command when the token is not a linked issue id
        data.commandFactory?.let { data.createCommand(it) } ?: data.unexpectedLinkedIssueId()
      }
      // Return to Start whether or not the token was a linked issue id.
      transitionTo(CommandParserState.Start(data))
    }
  }
  state<CommandParserState.WorkTypeOrDateOrPeriod> { workTypeOrDateOrPeriodState() }
  state<CommandParserState.SpaceBeforeWorkItemDateOrPeriod> { spaceBeforeWorkItemDateOrPeriodState() }
  state<CommandParserState.WorkItemDateOrPeriod> { workItemDateOrPeriodState() }
  state<CommandParserState.SpaceBeforeWorkItemPeriod> { spaceBeforeWorkItemPeriodState() }
  state<CommandParserState.WorkItemPeriod> { workItemPeriodState() }
}

/**
 * Matches only Token events, never Eof.
 */
private fun matchToken(predicate: (CommandParserEvent.Token) -> Boolean) =
  StateMachine.Matcher.any<CommandParserEvent, CommandParserEvent.Token>().where(predicate)

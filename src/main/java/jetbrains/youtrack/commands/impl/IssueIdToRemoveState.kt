package jetbrains.youtrack.commands.impl

import com.tinder.StateMachine

/**
 * Transitions of the state that expects a linked issue id to remove.
 *
 * - token: handled by the issue id token transition.
 * - eof: creates the pending command if there is one, otherwise reports an unexpected linked issue id.
 */
internal val issueIdToRemoveState: StateMachine.GraphBuilder<CommandParserState, CommandParserEvent, Any>.StateDefinitionBuilder<CommandParserState.IssueIdToRemove>.() -> Unit = {
    on(matchToken(AnyTokenMatcher), IssueIdToRemoveTokenTransition(this))
    on(CommandParserEvent.Eof) {
        // Null means no linked issue id was accepted, so eof here is an error.
        val factory = data.commandFactory
        when {
            factory != null -> {
                data.createCommand(factory)
                // The command is created before the eof marker, then parsing restarts.
                data.createEof()
                transitionTo(CommandParserState.Start(data))
            }
            else -> {
                data.unexpectedLinkedIssueId()
                dontTransition()
            }
        }
    }
}

/*
 * Chooses the next parser state after a word in the field-name-or-value state by trying readings
 * on the shared parse data in a fixed order. A link type leads to ColonOrSpaceAfterLinkType. A
 * field name or value either finishes a command and returns to Start, or moves on to
 * SpaceOrColonAfterFieldName. Any other word is reported, and parsing restarts at Start. Each new
 * state wraps the same data object, so whatever the try calls stored there is carried forward.
 */
package jetbrains.youtrack.commands.impl

import com.tinder.StateMachine

class FieldNameOrValueTokenHandler(
    private val state: StateMachine.GraphBuilder<CommandParserState, CommandParserEvent, Any>.StateDefinitionBuilder<CommandParserState.FieldNameOrFieldValue>
) : (CommandParserState.FieldNameOrFieldValue, CommandParserEvent.Token) -> StateMachine.Graph.State.TransitionTo<CommandParserState, Any> {
    override fun invoke(
        currentState: CommandParserState.FieldNameOrFieldValue,
        token: CommandParserEvent.Token
    ): StateMachine.Graph.State.TransitionTo<CommandParserState, Any> {
        // The order matters: tryFieldNameOrFieldValue is called only when tryLinkType returns
        // false, so a word accepted by both is taken as a link type.
        return when {
            currentState.data.tryLinkType() -> {
                with(state) {
                    currentState.transitionTo(
                        CommandParserState.ColonOrSpaceAfterLinkType(currentState.data)
                    )
                }
            }
            currentState.data.tryFieldNameOrFieldValue() -> {
                val commandFactory = currentState.data.commandFactory
                // A field value that is already complete finishes the command right away
                if (commandFactory != null &&
                    currentState.data.fieldValueCell != null &&
                    !currentState.data.isStarUnstar()
                ) {
                    // The command is built from the factory here, so Start handles the following
                    // word as the beginning of a new command.
                    currentState.data.createCommand(commandFactory)
                    with(state) {
                        currentState.transitionTo(
                            CommandParserState.Start(currentState.data)
                        )
                    }
                } else {
                    // When the factory or value cell is null, or isStarUnstar() holds, the command
                    // is not complete yet, so the parser waits for a colon or space after the
                    // field name.
                    with(state) {
                        currentState.transitionTo(
                            CommandParserState.SpaceOrColonAfterFieldName(currentState.data)
                        )
                    }
                }
            }
            else -> {
                // The word fits neither reading. The error is recorded, and parsing restarts at
                // Start with the same data.
                currentState.data.unexpectedFieldOrValue()
                with(state) {
                    currentState.transitionTo(
                        CommandParserState.Start(currentState.data)
                    )
                }
            }
        }
    }
}

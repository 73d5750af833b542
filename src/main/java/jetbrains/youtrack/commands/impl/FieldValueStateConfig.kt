/*
 * Decides what one token means here: first it is tried as the field's value, then as a tag to add.
 * If neither fits, a pending command is finished and the token is parsed again from Start.
 * Otherwise an error is recorded.
 */
package jetbrains.youtrack.commands.impl

import jetbrains.youtrack.commands.impl.CommandParserEvent.*
import jetbrains.youtrack.commands.impl.CommandParserState.*

internal object FieldValueStateConfig: StateDefinitionBuilderCreator<FieldValue> {
    override fun invoke(state: StateDefinitionBuilder<FieldValue>) {
        with(state) {
            on(matchToken { true }) {
                val factory = data.commandFactory
                when {
                    data.tryFieldValue() -> {
                        // The !! relies on a successful tryFieldValue leaving commandFactory set.
                        data.createCommand(data.commandFactory!!)
                        transitionTo(Start(data))
                    }
                    data.isAddTag() -> {
                        data.createNewTagCommand()
                        transitionTo(Start(data))
                    }
                    // The token is neither a value nor a tag, but a command is pending, so it is
                    // finished without using up the token.
                    factory != null -> {
                        data.createCommand(factory)
                        // step back so this token is parsed again from Start
                        data.currentToken--
                        transitionTo(Start(data))
                    }
                    else -> {
                        data.unexpectedValueForField()
                        transitionTo(Start(data))
                    }
                }
            }
            on(Eof) {
                val factory = data.commandFactory
                // The pending command is finished before the end marker is emitted; without a
                // factory the error is recorded and the parser stays put.
                if (factory != null) {
                    data.createCommand(factory)
                    data.createEof()

                    transitionTo(Start(data))
                } else {
                    data.unexpectedValueForField()
                    dontTransition()
                }
            }
        }
    }
}

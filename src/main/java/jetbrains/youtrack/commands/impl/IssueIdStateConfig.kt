/*
 * Reads one token as an issue id, and makes a link command only if it parses and a link type is
 * set. Either way, parsing returns to Start.
 */
package jetbrains.youtrack.commands.impl

import jetbrains.youtrack.commands.impl.CommandParserEvent.*
import jetbrains.youtrack.commands.impl.CommandParserState.*

internal object IssueIdStateConfig: StateDefinitionBuilderCreator<IssueId> {
    override fun invoke(state: StateDefinitionBuilder<IssueId>) {
        with(state) {
            on(matchToken { true }) {
                val linkType = data.linkType
                if (data.tryIssueId(
                    false
                ) && linkType != null) {
                    data.createLinkCommand(linkType)
                } else {
                    data.unexpectedIssueId()
                }

                transitionTo(Start(data))
            }
            on(Eof) {
                // End of input with no id is an error.
                data.unexpectedIssueId()
                dontTransition()
            }
        }
    }
}

/*
 * Represents a link command type for one link prototype in one direction, and offers its role name
 * as a completion suggestion. The companion predicate matches command types with the same
 * prototype and direction, so callers can find the type for a given link.
 */
package jetbrains.youtrack.commands.impl.type

import jetbrains.youtrack.api.parser.LocalContext
import jetbrains.youtrack.api.parser.Suggestion
import jetbrains.youtrack.api.parser.SuggestionType
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.parser.api.IPredicate
import jetbrains.youtrack.persistent.XdIssueLinkPrototype

open class LinkCommand(val linkPrototype: XdIssueLinkPrototype,
                       val outward: Boolean,
                       shouldSuggest: Boolean = true) : CommandType(shouldSuggest) {

    override fun getSuggestion(context: LocalContext, matching: String, completionStart: Int, completionEnd: Int): Suggestion? {
        if (!shouldSuggest) {
            return null
        }
        // The suggestion replaces the text from completionStart to completionEnd with the role
        // name; its match range runs from 0 to matching.length, which covers all the typed text.
        val roleName = linkPrototype.getRoleName(outward)
        return Suggestion(roleName, localizer.localizedMsg("CommandType.link_type"),
                completionStart, completionEnd, 0, matching.length, SuggestionType.COMMAND_TYPE)
    }

    companion object {
        fun createPredicate(linkPrototype: XdIssueLinkPrototype, outward: Boolean): IPredicate {
            return IPredicate { value ->
                if (value is LinkCommand) {
                    // Both prototype and direction must match, so the outward and inward commands
                    // of one prototype count as different types.
                    return@IPredicate value.linkPrototype == linkPrototype && value.outward == outward
                }
                // Any value that is not a LinkCommand, including null, fails the match.
                false
            }
        }
    }
}

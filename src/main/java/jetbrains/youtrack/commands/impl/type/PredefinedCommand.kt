/*
 * Suggests a predefined command by its name in the application locale, unless suggestions are
 * turned off for this type. Commands listed in nonHelpdeskCommandTypes are also hidden whenever
 * the selected projects include a helpdesk project. The helpdesk check runs only for the listed
 * types; other types skip it.
 */
package jetbrains.youtrack.commands.impl.type

import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.context.ICommandContext
import jetbrains.youtrack.api.parser.LocalContext
import jetbrains.youtrack.api.parser.Suggestion
import jetbrains.youtrack.api.parser.SuggestionType
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import jetbrains.youtrack.persistent.XdApplicationMetaData

open class PredefinedCommand(val predefinedCommandType: PredefinedCommandType, shouldSuggest: Boolean = true) : CommandType(shouldSuggest) {

    override fun getSuggestion(context: LocalContext, matching: String, completionStart: Int, completionEnd: Int): Suggestion? {
        if (!shouldSuggest) {
            return null
        }
        // For example, a vote command gets no suggestion when one of two selected projects is a
        // helpdesk project.
        if (nonHelpdeskCommandTypes.contains(predefinedCommandType)) {
            if (getHasHelpdeskProject(context.commandContext)) {
                return null
            }
        }
        // The name is localized with the application-wide locale from XdApplicationMetaData.
        val commandName = predefinedCommandType.getName(XdApplicationMetaData.locale)
        return Suggestion(commandName, localizer.localizedMsg("CommandType.command"),
                completionStart, completionEnd, 0, matching.length, SuggestionType.COMMAND_TYPE)
    }

    private fun getHasHelpdeskProject(commandContext: ICommandContext?): Boolean {
        // Without a command context no projects are known, so nothing is hidden.
        if (commandContext == null) {
            return false
        } else {
            // true unless every selected project is a non-helpdesk one
            return !commandContext.allSelectedProjects { project -> project.type != XdProjectType.HELPDESK }
        }
    }

    companion object {

        /**
         * Unvote, vote, unstar and plusOne are the types that are not suggested when a helpdesk
         * project is selected.
         */
        val nonHelpdeskCommandTypes: Set<PredefinedCommandType> = setOf(PredefinedCommandType.unvote, PredefinedCommandType.vote, PredefinedCommandType.unstar, PredefinedCommandType.plusOne)
    }
}

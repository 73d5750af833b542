/*
 * Decides whether a parsed field node may be used as a command field by running a fixed chain of
 * rejections and then a field-specific final test. Subclasses only choose whether non-primary
 * nodes are rejected.
 */
package jetbrains.youtrack.commands.predicate

import jetbrains.charisma.keyword.predefinedFieldProject
import jetbrains.charisma.keyword.predefinedFieldStar
import jetbrains.charisma.parser.filter.BaseFieldNode
import jetbrains.charisma.parser.filter.WriteableFieldNode
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.context.ICommandContext
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import jetbrains.youtrack.persistent.security.issueSecurity

abstract class BaseFieldPredicate(context: ICommandContext, commandType: PredefinedCommandType?) : CommandParserPredicate(context, commandType) {
    override fun matches(value: Any?): Boolean {
        if (value !is BaseFieldNode<*>) return false

        // When onlyPrimary is true, non-primary nodes never match.
        if (onlyPrimary && !value.isPrimary) return false

        if (!value.alias.isCommand) {
            return false
        }
        // Writeable nodes must be writable in the context's projects; other node kinds skip this
        // check.
        if (value is WriteableFieldNode && !value.isWriteAccessibleInProjects(context)) {
            return false
        }

        return when {
            // The project and star fields skip the command-type check: project needs update rights
            // on the selected issues, and star is refused for helpdesk projects.
            value.field === predefinedFieldProject -> context.allSelectedIssues { issueSecurity.canUpdateProject(it) }
            value.field === predefinedFieldStar -> context.allSelectedProjects { it.type != XdProjectType.HELPDESK }
            else -> value.field.matchesCommandType(commandType)
        }
    }
}

/*
 * Matches prototyped, writable field nodes that fit the command type and are writable in at least
 * one project, and records those projects. allProjectsMatched then tells whether every context
 * project was covered by some accepted field. Recorded projects build up across calls and are
 * never removed.
 */
package jetbrains.youtrack.commands.predicate

import jetbrains.charisma.parser.filter.BaseFieldNode
import jetbrains.charisma.parser.filter.WriteableFieldNode
import jetbrains.youtrack.api.context.ICommandContext
import jetbrains.youtrack.commands.impl.type.PredefinedCommand
import jetbrains.youtrack.core.persistent.issue.XdProject

open class ProjectSpecificFieldsPredicate(context: ICommandContext, commandType: PredefinedCommand?) : CommandParserPredicate(context, commandType?.predefinedCommandType) {
    override val onlyPrimary: Boolean
        get() = true

    private val _matchedProjects = HashSet<XdProject>()

    override fun matches(value: Any?): Boolean {
        if (value !is BaseFieldNode<*>) return false

        if (onlyPrimary && !value.isPrimary) return false

        if (!value.alias.isCommand) {
            return false
        }

        // Non-prototyped fields and non-writable nodes fall through to false.
        if (value.field.isPrototyped && value is WriteableFieldNode) {
            val projects = value.getWritableProjects(context)

            return if (projects.isNotEmpty() && value.field.matchesCommandType(commandType)) {
                // Projects are recorded only when the node matches.
                _matchedProjects.addAll(projects)
                true
            } else false
        }

        return false
    }

    /**
     * True when context.projects is empty.
     */
    val allProjectsMatched: Boolean
        get() = context.projects.all { it in _matchedProjects }
}

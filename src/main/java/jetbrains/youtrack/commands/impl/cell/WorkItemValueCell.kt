/*
 * A work item field value cell that becomes an error when the command context holds drafts, or
 * when any of its projects lacks time tracking or write access. Its text then explains the first
 * failing reason, using singular or plural messages. The project names are joined by a localized
 * comma, and other cases fall back to the field value text.
 */
package jetbrains.youtrack.commands.impl.cell

import jetbrains.youtrack.api.timeTracking.timeTrackingProvider
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.parser.api.PrefixIterableKey

open class WorkItemValueCell(startToken: Int, endToken: Int, protected val trees: Iterable<PrefixIterableKey<*>>) : FieldValueCell(startToken, endToken, null, null) {

    override val isError: Boolean get() {
        val provider = timeTrackingProvider
        // With drafts the cell is always an error; otherwise every project needs time tracking
        // enabled and write-accessible, and an empty project list passes.
        return if (!context.containsDrafts()) !context.projects.all {
            provider.isTimeTrackingEnabled(it) && provider.isTimeTrackingWriteAccessible(it)
        } else true
    }

    override val text: String get() {
        if (isError) {
            return if (context.containsDrafts()) {
                localizer.localizedMsg("WorkItemDateOrDurationCell.Can_not_add_work_item_to_issue_draft")
            } else {
                val provider = timeTrackingProvider
                val conProjects = context.projects
                val projectsNoTT = conProjects.filter { !provider.isTimeTrackingEnabled(it) }
                val comma = localizer.localizedMsg("WorkItemDateOrDurationCell.comma")
                // Disabled tracking is reported before missing rights. For example, projects A and
                // B both lacking it give the plural message with A and B joined by the comma
                // string.
                if (projectsNoTT.isNotEmpty()) {
                    val list = toString(projectsNoTT, comma)
                    return if (projectsNoTT.count() == 1) {
                        localizer.localizedMsg("WorkItemDateOrDurationCell.Time_tracking_is_not_enabled_for_project_{0}", list)
                    } else {
                        localizer.localizedMsg("WorkItemDateOrDurationCell.Time_tracking_is_not_enabled_for_projects_{projects_list}", list)
                    }
                }
                val projectsNoAccess = conProjects.filter { !provider.isTimeTrackingWriteAccessible(it) }
                if (projectsNoAccess.isNotEmpty()) {
                    val list = toString(projectsNoAccess, comma)
                    return if (projectsNoAccess.count() == 1) {
                        localizer.localizedMsg("WorkItemDateOrDurationCell.You_have_no_permissions_to_add_work_items_to_project_{0}", list)
                    } else {
                        localizer.localizedMsg("WorkItemDateOrDurationCell.You_have_no_rights_to_add_work_items_to_projects_{projects_list}", list)
                    }
                }
                // Fallback when neither filter finds a project.
                super.text
            }
        } else {
            return super.text
        }
    }

    private fun toString(projects: Iterable<XdProject>, comma: String) = projects.joinToString(comma) { it.name }

}

// Stand-in for the host's time tracking (jetbrains.youtrack.api.timeTracking): work item types per
// project, durations in minutes of 8-hour days and 5-day weeks, and the executor that adds a work item.
package jetbrains.youtrack.api.timeTracking

import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.context.ICommandContext
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.host.WorkItemExecutor
import jetbrains.youtrack.host.WorkItemPart
import jetbrains.youtrack.parser.api.IPredicate
import jetbrains.youtrack.persistent.XdWorkItemType
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.contains
import org.joda.time.Period

class TimeTrackingProvider {
    /** Work item types that every project of the context has. */
    fun createWorkTypeFieldValuePredicate(context: ICommandContext, isSuggest: Boolean) = IPredicate { value ->
        val type = (value as? WorkItemPart)?.fieldValue as? XdWorkItemType
        type != null && context.projects.all { type.projects.contains(it) }
    }

    fun isTimeTrackingEnabled(project: XdProject) = project.timeTrackingEnabled

    fun isTimeTrackingWriteAccessible(project: XdProject) = security.hasPermission(loggedInUser, Permission.UPDATE_ISSUE, project)

    fun getMinutes(period: Period): Int? = ((period.weeks * 5 + period.days) * 8 + period.hours) * 60 + period.minutes

    fun createWorkItemCommandExecutor(workType: XdEntity?, date: Long, minutes: Int, description: String?): ICommandExecutor =
        WorkItemExecutor(workType as XdWorkItemType?, date, minutes, description)
}

val timeTrackingProvider = TimeTrackingProvider()

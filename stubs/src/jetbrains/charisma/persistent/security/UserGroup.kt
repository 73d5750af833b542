// Stand-in for the host's REST groups and command contexts (jetbrains.charisma.persistent.security).
package jetbrains.charisma.persistent.security

import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.youtrack.api.context.ICommandContext
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.persistent.security.issueSecurity

class UserGroup(override val xdEntity: XdUserGroup) : DatabaseEntity(xdEntity) {
    val name: String get() = xdEntity.name

    companion object {
        /** The group as the logged-in user may see it; the stand-in shows every group to everyone. */
        fun findSecured(group: UserGroup): UserGroup = group
    }
}

/** The issues that the logged-in user may read, for that user. */
fun toIssuesContext(issues: List<Issue>?): ICommandContext = Context(loggedInUser).apply {
    setSelectedIssues(issues.orEmpty().map { it.xdEntity }.filter { issueSecurity.isAccessible(it) })
}

/** The projects whose issues the logged-in user may read, for that user. */
fun toProjectsContext(projects: List<Project>): ICommandContext = Context(loggedInUser).apply {
    setProjects(projects.map { it.xdEntity }.filter { security.hasPermission(loggedInUser, Permission.READ_ISSUE, it) })
}

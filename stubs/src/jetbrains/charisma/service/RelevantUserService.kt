// Stand-in for the host's mention suggestions (jetbrains.charisma.service): the users who took part
// in the issues, as reporters, assignees or commenters.
package jetbrains.charisma.service

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.host.HostFields
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.toXd

class RelevantUserService {
    fun suggestXdUsers(prefix: String, issues: List<XdIssue>): List<XdUser> = issues.flatMap { issue ->
        listOfNotNull(issue.reporter) +
            HostFields.valuesOf(issue.entity).filter { it.type == "User" }.map { it.toXd<XdUser>() } +
            issue.entity.getLinks("comments").mapNotNull { it.getLink("author")?.toXd<XdUser>() }
    }.distinct().filter { user ->
        !user.isGuest && (user.login.lowercase().startsWith(prefix) || user.fullName?.lowercase()?.startsWith(prefix) == true)
    }
}

val relevantUserService = RelevantUserService()

// Stand-in for the host's issue security (jetbrains.youtrack.persistent.security): an operation on
// an issue needs its permission in the issue's project.
package jetbrains.youtrack.persistent.security

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security

class IssueSecurity {
    fun isAccessible(issue: XdIssue, operation: Operation = Operation.READ) =
        security.hasPermission(loggedInUser, operation.permission, issue.project)

    fun canLink(issue: XdIssue) = isAccessible(issue, Operation.LINK)
    fun canUpdateProject(issue: XdIssue) = isAccessible(issue, Operation.UPDATE)
}

val issueSecurity = IssueSecurity()

/*
 * Lets project and issue-id values through only when the logged-in user may read or create issues
 * in the relevant project; any other field value, including null, passes.
 */
package jetbrains.youtrack.commands.predicate

import jetbrains.charisma.keyword.issue.BaseIssueIdFieldValue
import jetbrains.charisma.keyword.issue.ProjectMatcher
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.parser.impl.TypedPredicate

class HasIssuePermissionPredicate : TypedPredicate<IFieldValue<*>>(IFieldValue::class.java) {

    override fun doMatches(value: IFieldValue<*>?): Boolean {
        return when (value) {
            is ProjectMatcher -> hasPermissionForProject(value.project)
            is BaseIssueIdFieldValue -> hasPermissionForProject(value.fieldValue?.project)
            else -> true
        }
    }

    private fun hasPermissionForProject(project: XdProject?): Boolean {
        val currentUser = loggedInUser
        // Either permission suffices; CREATE_ISSUE is checked only when READ_ISSUE is refused.
        return if (project != null) {
            security.hasPermission(currentUser, Permission.READ_ISSUE, project) || security.hasPermission(currentUser, Permission.CREATE_ISSUE, project)
        } else {
            security.hasPermission(currentUser, Permission.READ_ISSUE) || security.hasPermission(currentUser, Permission.CREATE_ISSUE)
        }
    }
}

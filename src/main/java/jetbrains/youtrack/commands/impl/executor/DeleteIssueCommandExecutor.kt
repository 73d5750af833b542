/*
 * Deletes issues after checking the current user's right to delete each one. Issues that are
 * already removed are skipped without a check, so running the command again changes nothing.
 * AbstractCommand.isDelete recognises delete commands by this executor type.
 */
package jetbrains.youtrack.commands.impl.executor

import javax.ws.rs.ForbiddenException
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.security.issueSecurity

class DeleteIssueCommandExecutor : BaseCommandExecutor(), ICommandExecutor {

    override val debugDescription: String
        get() {
            return "Delete issue(s)"
        }

    override val presentation: String
        get() {
            return localizer.localizedMsg("DeleteIssueCommandExecutor.Delete_issue_s")
        }

    override fun execute(issue: XdIssue) {
        if (!issue.isRemoved) {
            // Throws before marking anything, so a refused issue stays unchanged.
            if (!issueSecurity.isAccessible(issue, Operation.DELETE)) {
                throw ForbiddenException(localizer.localizedMsg("DeleteIssueCommandExecutor.You_don_t_have_permissions_to_delete_issue"))
            }
            issue.markDeleted()
        }
    }
}

/*
 * Adds a vote to each issue the command is applied to, with a fixed debug label and a localized
 * preview.
 */
package jetbrains.youtrack.commands.impl.executor

import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.persistent.addVote
import jetbrains.youtrack.persistent.security.issueSecurity

class VoteIssueCommandExecutor : BaseCommandExecutor(), ICommandExecutor {


    override val debugDescription get() = "Vote issue(s)"

    override val presentation get() = localizer.localizedMsg("VoteIssueCommandExecutor.Vote_issue_s")

    override fun execute(issue: XdIssue) {
        // Access is checked first. An inaccessible issue raises a SecurityException before addVote
        // runs, so no vote is recorded for it.
        if (!issueSecurity.isAccessible(issue)) {
            throw SecurityException(localizer.localizedMsg("VoteIssueCommandExecutor.You_do_not_have_permission_to_vote_for_issue"))
        }
        issue.addVote()
    }
}

/*
 * Adds a comment to an issue for the logged-in user and can limit who sees it to given groups and
 * users. A draft issue, or a user without the comment permission in the issue's project, is
 * rejected with an exception, while empty text creates nothing.
 */
package jetbrains.youtrack.commands.impl.executor

import jetbrains.youtrack.core.LogicException
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.persistent.XdIssueComment
import kotlinx.dnq.query.addAll

class AddCommentCommandExecutor(var text: String = "",
                                var groups: Iterable<XdUserGroup>? = null,
                                var users: Iterable<XdUser>? = null
) : BaseCommandExecutor() {
    var usesMarkdown: Boolean = false


    override fun execute(issue: XdIssue) {
        if (issue.isDraft) {
            throw LogicException(localizer.localizedMsg("AddCommentCommandExecutor.It_s_not_possible_to_add_comment_to_the_draft"))
        }

        if (security.hasPermission(loggedInUser, Permission.CREATE_COMMENT, issue.project)) {
            // Empty text is not an error: execute returns without adding a comment.
            if (text.isNotEmpty()) {
                val gr = groups ?: emptyList()
                XdIssueComment.new(text, issue, loggedInUser) {
                    // The qualified this is needed because inside the builder an unqualified name
                    // resolves to the new comment's own property.
                    usesMarkdown = this@AddCommentCommandExecutor.usesMarkdown
                    // If any chosen group is the all-users group, visibility stays as created.
                    // Otherwise the groups replace the permitted set. For example, groups [A] with
                    // users null give permittedGroup {A} and leave permittedUser untouched.
                    if (!gr.any { g -> g.allUsersGroup }) {
                        this.permittedGroup.clear()
                        this.permittedGroup.addAll(gr)
                        val us = users
                        if (us != null) {
                            this.permittedUser.clear()
                            this.permittedUser.addAll(us)
                        }
                    }
                }
            }
        } else {
            throw SecurityException(localizer.localizedMsg("AddCommentCommandExecutor.You_have_no_rights_to_create_comments_in_project_{0}", issue.project.name))
        }
    }

    override val debugDescription: String?
        get() = text

    override val presentation: String
        get() = localizer.localizedMsg("AddCommentCommandExecutor.Add_Comment")

}

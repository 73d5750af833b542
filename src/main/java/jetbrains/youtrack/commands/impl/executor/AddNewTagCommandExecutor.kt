/*
 * Attaches a tag with a given name to an issue for the logged-in user, creating the tag when
 * needed. The user must have the permission to create watch folders. A tag that already existed
 * may only be added if it is the star tag.
 */
package jetbrains.youtrack.commands.impl.executor

import javax.ws.rs.ForbiddenException
import jetbrains.charisma.persistent.issueFolders.starService
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.tags
import org.apache.commons.lang3.StringEscapeUtils

class AddNewTagCommandExecutor(private val tagName: String) : BaseCommandExecutor() {
    private var newTag: XdIssueTag? = null

    override fun execute(issue: XdIssue) {
        val user = loggedInUser
        if (security.hasPermission(user, Permission.CREATE_WATCH_FOLDER)) {

            // Uses newTag when it is set, otherwise finds or creates the named tag for this user;
            // the !! throws if that yields null.
            val tag = newTag ?: XdIssueTag.findOrCreate(user, tagName)!!
            if (!tag.isNew && starService.starName != tag.name) {
                throw ForbiddenException(localizer.localizedMsg("AddNewTagCommandExecutor.You_don_t_have_a_permission_to_add_tag_to_all_selected_issues"))
            }

            issue.tags.add(tag)
        } else {
            throw ForbiddenException(localizer.localizedMsg("AddNewTagCommandExecutor.You_have_no_rights_to_create_new_tag"))
        }
    }

    override val debugDescription: String
        get() {
            return tagName
        }

    override val presentation: String
        get() {
            // The tag name is HTML-escaped before it is wrapped in bold markup, because the result
            // is shown as HTML.
            return localizer.localizedMsg("AddNewTagCommandExecutor.Add_new_tag_{0}", "<span class=\"bold\">${StringEscapeUtils.escapeHtml4(debugDescription)}</span>")
        }
}

/*
 * Links each selected issue to one fixed issue through a link prototype, and builds an HTML
 * preview of that action for the command UI. The outward flag sets both the role name shown and
 * which end of the link each processed issue takes. The preview picks one of three localized
 * messages, based on how many issues are selected and whether a single selected issue is a draft.
 */
package jetbrains.youtrack.commands.impl.executor

import jetbrains.charisma.main.size
import jetbrains.youtrack.api.context.ICommandContext
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.persistent.XdIssueLinkPrototype

import org.apache.commons.lang3.StringEscapeUtils.escapeHtml4

class LinkCommandExecutor(private val ctx: ICommandContext,
                          private val linkPrototype: XdIssueLinkPrototype,
                          private val outward: Boolean,
                          private val linked: XdIssue) : BaseCommandExecutor() {

    override val debugDescription: String get() = getLinkName()

    override val presentation: String get() {
        val issues = ctx.getSelectedIssues()
        val issuesSize = issues.size
        val linkedIssueRef = linked.reference
        // The role name is HTML-escaped before it goes into the bold markup, because the whole
        // preview is rendered as HTML.
        val linkName = "<span class=\"bold\">" + escapeHtml4(getLinkName()) + "</span>"

        if (issuesSize > 1) {
            return localizer.localizedMsg("LinkCommandExecutor.{count}_issues_{relates_to}_{issue}",
                    issuesSize, linkName, linkedIssueRef)
        } else {
            // An empty selection also reaches this branch, and a plain fallback text is returned
            // instead of a localized message.
            val issue = issues.firstOrNull() ?: return "no issues selected"
            return if (issue.isDraft)
                localizer.localizedMsg("LinkCommandExecutor.new_issue_{relates_to}_{issue}",
                        linkName, linkedIssueRef)
            else
                localizer.localizedMsg("LinkCommandExecutor.{issue}_{relates_to}_{issue}",
                        issue.idReadable, linkName, linkedIssueRef)
        }
    }

    override fun execute(issue: XdIssue) {
        if (issue != linked) { // avoid linking issue to itself
            // When outward is set, the processed issue is the first argument of link and the fixed
            // issue the second; otherwise the order is swapped.
            if (outward) {
                linkPrototype.link(issue, linked)
            } else {
                linkPrototype.link(linked, issue)
            }
        }
    }

    private fun getLinkName(): String {
        return linkPrototype.getRoleName(outward)
    }
}

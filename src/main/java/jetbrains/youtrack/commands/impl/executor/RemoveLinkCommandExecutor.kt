/*
 * Removes a link of one prototype between each selected issue and one fixed issue, mirroring the
 * linking executor. The outward flag chooses the role name shown and the argument order passed to
 * unlink, so it must match the direction in which the link was stored. The preview chooses one of
 * three localized removal messages, based on how many issues are selected and whether a single
 * selected issue is a draft.
 */
package jetbrains.youtrack.commands.impl.executor

import jetbrains.charisma.main.size
import jetbrains.youtrack.api.context.ICommandContext
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.persistent.XdIssueLinkPrototype

import org.apache.commons.lang3.StringEscapeUtils.escapeHtml4

class RemoveLinkCommandExecutor(private val ctx: ICommandContext,
                                private val linkPrototype: XdIssueLinkPrototype,
                                private val outward: Boolean,
                                private val linked: XdIssue) : BaseCommandExecutor() {

    override val debugDescription get() = linkPrototype.getRoleName(outward)

    override val presentation: String get() {
        val issues = ctx.getSelectedIssues()
        val issuesSize = issues.size
        val linkedRef = linked.reference
        // The role name is escaped before it goes into markup, because the preview is rendered as
        // HTML.
        val linkName = "<span class=\"bold\">" + escapeHtml4(linkPrototype.getRoleName(outward)) + "</span>"

        // Two or more selected issues use the count message; for example, 3 selected issues pass 3
        // as the count.
        if (issuesSize > 1) {
            return localizer.localizedMsg("RemoveLinkCommandExecutor.Remove_{count}_issues_{relates_to}_{issue}",
                    issuesSize, linkName, linkedRef)
        } else {
            // With no issue selected, a plain fallback text is returned. A draft issue is shown as
            // a new issue rather than by its readable id.
            val issue = issues.firstOrNull() ?: return "no issues selected"
            return if (issue.isDraft)
                localizer.localizedMsg("RemoveLinkCommandExecutor.Remove_new_issue_{relates_to}_{issue}",
                        linkName, linkedRef)
            else
                localizer.localizedMsg("RemoveLinkCommandExecutor.Remove_{issue}_{relates_to}_{issue}",
                        issue.idReadable, linkName, linkedRef)
        }
    }

    override fun execute(issue: XdIssue) {
        // When outward is set, the processed issue is passed first and the fixed issue second, the
        // same order the linking executor uses for outward links.
        if (outward) {
            linkPrototype.unlink(issue, linked)
        } else {
            linkPrototype.unlink(linked, issue)
        }
    }
}

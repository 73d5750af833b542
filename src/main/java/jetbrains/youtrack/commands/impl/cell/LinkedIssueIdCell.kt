/*
 * Models a command token span that names an issue, which must already be linked to the context's
 * issues through one link prototype in the given direction. The issue comes from the supplied
 * field value. isError checks both the link and the link permission, and text swaps in a localized
 * message when that check fails. Suggestions come from the companion function: first the linked
 * issues whose readable id contains the prefix, then full-text hits over the same linked set, with
 * the id matches removed.
 */
package jetbrains.youtrack.commands.impl.cell

import jetbrains.exodus.query.IterableDecorator
import jetbrains.youtrack.api.context.ICommandContext
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.parser.api.IWord
import jetbrains.youtrack.parser.base.SuggestItem
import jetbrains.youtrack.parser.impl.WordStringUtil
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.persistent.security.issueSecurity

import jetbrains.charisma.persistent.textSearcher

import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList

import kotlin.collections.filterNotNull
import kotlin.sequences.Sequence
import kotlin.sequences.asIterable
import kotlin.sequences.mapNotNull

class LinkedIssueIdCell(startToken: Int,
                        endToken: Int,
                        private val issueFieldValue: IFieldValue<XdIssue>,
                        private val linkPrototype: XdIssueLinkPrototype,
                        private val outward: Boolean) : AbstractTokensCell(startToken, endToken, null, null), IIssueIdCell {

    override fun getSuggestions(pos: Int): Iterable<SuggestItem> {
        // The prefix is the text from the cell's first token up to pos, and both completion
        // offsets are derived from pos.
        return getSuggestions(tokens, startToken, stopToken, context, getStartOffset(pos), getEndOffset(pos), getText(startToken, pos), linkPrototype, outward).asIterable()
    }

    override val debugDescription: String get() = "issueId:$cellText" + if (isError) "(bad)" else ""

    override fun getIssue(): XdIssue? = issueFieldValue.fieldValue

    /**
     * An unresolved issue (null field value) is never an error here. A resolved one is an error
     * unless it is among the linked issues for this prototype and direction, and the user may also
     * link it.
     */
    override val isError: Boolean get() {
        return issue?.let {
            !(this.context.getLinkedIssues(linkPrototype.entity, outward).contains(it) && issueSecurity.canLink(it))
        } ?: false
    }

    override val text: String get() {
        // A resolved issue in error gets a message: the permission one when linking is denied,
        // otherwise the missing-link one.
        return issue?.takeIf { isError }?.let {
            if (!issueSecurity.canLink(it)) "${localizer.localizedMsg("LinkedIssueIdCell.You_do_not_have_permissions_to_remove_link_for_issue_{0}", arrayOf(it.idReadable))}"
            else "${localizer.localizedMsg("LinkedIssueIdCell.No_link_to_remove_found_for_issue_{0}", arrayOf(it.idReadable))}"
        } ?: super.text
    }

    override val underlineStyle: String get() {
        return "field"
    }

    companion object {

        /**
         * Example: prefix "AB-1" becomes "ab-1". Linked issue AB-12 matches by id and is listed
         * first, and the exclude step drops it from the text-search hits so it is not offered
         * twice. With no id matches, the empty query excludes nothing.
         */
        fun getSuggestions(tokens: List<IWord>?, startToken: Int, endToken: Int, ctx: ICommandContext, completionStart: Int,
                           completionEnd: Int, prefix: String, linkPrototype: XdIssueLinkPrototype, outward: Boolean): Sequence<SuggestItem> {
            val linkedIssues = ctx.getLinkedIssues(linkPrototype.entity, outward)
            val prefixLower = prefix.lowercase()
            // Loads every linked issue and matches the prefix anywhere in the id, not only at its
            // start.
            val searchById = linkedIssues.toList().filter { it.idReadable.lowercase().contains(prefixLower) }
            val res = searchById.map { AnyIssueIdCell.getSuggestion(it.entity, completionStart, completionEnd, prefixLower) }
            val textSearchResult = textSearcher.findIssues(linkedIssues.entityIterable, prefixLower).asQuery(XdIssue)
            // Text-search hits are mapped lazily, and a hit is dropped when the token span yields
            // no words.
            return res.asSequence() + textSearchResult
                    .exclude(if (searchById.isEmpty()) XdIssue.emptyQuery() else XdIssue.all().query(IterableDecorator(searchById.filterNotNull().map { it.entity })))
                    .asSequence()
                    .mapNotNull { issue ->
                        WordStringUtil.toStrings(tokens, startToken, endToken)?.let { words ->
                            AnyIssueIdCell.getTextSearchSuggestion(issue.entity, words, completionStart, completionEnd)
                        }
                    }
        }

    }
}

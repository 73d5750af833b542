/*
 * Suggests linked issue IDs at the end of input by delegating to LinkedIssueIdCell with an empty
 * prefix at the cursor position.
 */
package jetbrains.youtrack.commands.impl.cell

import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.commands.impl.type.LinkCommand
import jetbrains.youtrack.parser.base.SuggestItem

import kotlin.sequences.asIterable

class UnexpectedLinkedIssueIdEofCell(lastToken: Int, eof: Int, private val linkType: LinkCommand?, category: List<IField>?, whatIsExpected: String) : UnexpectedEofCell(lastToken, eof, null, category, whatIsExpected) {

    override fun getSuggestions(pos: Int): Iterable<SuggestItem> {
        // Without a link command nothing is suggested; otherwise the link prototype and direction
        // come from linkType.
        return (linkType ?: return emptyList())
                .run { LinkedIssueIdCell.getSuggestions(null, -1, -1, this@UnexpectedLinkedIssueIdEofCell.context, pos, pos, "", linkPrototype, outward).asIterable()}
    }
}

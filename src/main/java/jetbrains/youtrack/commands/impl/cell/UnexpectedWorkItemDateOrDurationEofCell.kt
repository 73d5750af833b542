/*
 * End-of-input variant of the work item date or duration error, suggesting completions from the
 * given trees.
 */
package jetbrains.youtrack.commands.impl.cell

import jetbrains.youtrack.api.timeTracking.timeTrackingProvider
import jetbrains.youtrack.parser.api.PrefixIterableKey

class UnexpectedWorkItemDateOrDurationEofCell(lastToken: Int, eof: Int, whatIsExpected: String, private val trees: Iterable<PrefixIterableKey<*>>) : UnexpectedEofCell(lastToken, eof, null, null, whatIsExpected) {

    override fun addThisCellSuggestions(collector: SuggestCollector, pos: Int): SuggestCollector {
        val command = command ?: return collector
        // The cell's own index is both bounds, so suggestions apply only here, filtered by the
        // time tracking work type predicate.
        val thisCellIndex = command.commandList.getCellIndex(this)
        return addSuggestions(collector, pos, trees, timeTrackingProvider.createWorkTypeFieldValuePredicate(context, false), thisCellIndex, thisCellIndex)
    }

}

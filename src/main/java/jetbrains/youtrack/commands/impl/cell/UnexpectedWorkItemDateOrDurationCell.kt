/*
 * Error cell for an unexpected token where a work item date or duration belongs; it still offers
 * completions from the given trees.
 */
package jetbrains.youtrack.commands.impl.cell

import jetbrains.youtrack.api.timeTracking.timeTrackingProvider
import jetbrains.youtrack.parser.api.PrefixIterableKey

class UnexpectedWorkItemDateOrDurationCell(tokenNum: Int, description: String, private val trees: Iterable<PrefixIterableKey<*>>) : UnexpectedCell(tokenNum, null, null, description) {

    override fun addThisCellSuggestions(collector: SuggestCollector, pos: Int): SuggestCollector {
        val command = command ?: return collector
        // The cell's own index is passed as both bounds, and work types are filtered by the time
        // tracking predicate.
        val thisCellIndex = command.commandList.getCellIndex(this)
        return addSuggestions(collector, pos, trees, timeTrackingProvider.createWorkTypeFieldValuePredicate(context, false), thisCellIndex, thisCellIndex)
    }

}

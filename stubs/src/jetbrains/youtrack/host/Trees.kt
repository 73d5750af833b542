// Stand-in for the host's prefix trees (part of the example host): field names, field values,
// issue ids, dates, durations and work item types, read from the store each time a tree is walked.
package jetbrains.youtrack.host

import jetbrains.charisma.keyword.issue.IssueIdTreeKey
import jetbrains.charisma.parser.CategoryTreeKey
import jetbrains.charisma.parser.date.DatePeriod
import jetbrains.charisma.parser.filter.Alias
import jetbrains.charisma.persistent.IssueFieldValue
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.youtrack.api.parser.IPrefixTreeCreator
import jetbrains.youtrack.api.parser.IPrefixTrees
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.parser.api.PrefixIterableKey
import jetbrains.youtrack.parser.api.TreeKeyLocation
import jetbrains.youtrack.parser.impl.ComputedPrefixTree
import jetbrains.youtrack.parser.impl.ParsingPrefixTree
import jetbrains.youtrack.persistent.XdWorkItemType
import kotlinx.dnq.query.toList
import org.joda.time.LocalDate
import org.joda.time.Period

object HostTreeKeys {
    val category = CategoryTreeKey()
    val issueId = IssueIdTreeKey()
    val dateTime = TreeKey<WorkItemPart>("dates")
    val datePeriod = TreeKey<WorkItemPart>("months")
    val relativeDate = TreeKey<WorkItemPart>("relative dates")
    val period = TreeKey<WorkItemPart>("durations")
    val workTypes = TreeKey<WorkItemPart>("work item types")
    val work: List<PrefixIterableKey<*>> = listOf(workTypes, dateTime, datePeriod, relativeDate, period)
}

private val DURATION = Regex("(?:(\\d+)w)?(?:(\\d+)d)?(?:(\\d+)h)?(?:(\\d+)m)?", RegexOption.IGNORE_CASE)

/** "1w2d", "3h", "1h30m": weeks, days, hours and minutes in that order. */
fun parseDuration(text: String): Period? = DURATION.matchEntire(text)?.takeIf { text.isNotEmpty() }?.groupValues
    ?.map { it.toIntOrNull() ?: 0 }?.let { (_, w, d, h, m) -> Period(0, 0, w, d, h, m, 0, 0) }

private fun days(from: LocalDate, to: LocalDate) = DatePeriod(
    from.toDateTimeAtStartOfDay(xdApplicationMetaData.timezone).millis,
    to.toDateTimeAtStartOfDay(xdApplicationMetaData.timezone).millis - 1)

private fun dateValue(text: String, from: LocalDate, to: LocalDate) = WorkItemPart(text, days(from, to))

class HostPrefixTreeCreator : IPrefixTreeCreator {
    override val ordinal = 0

    override fun addPrefixTreeTo(trees: IPrefixTrees) {
        trees.putTree(HostTreeKeys.category, ComputedPrefixTree {
            HostFields.all.flatMap { field -> field.aliases.map { it to FieldNode(field, Alias(it)) } }
        }, TreeKeyLocation.NONE, TreeKeyLocation.NONE, null)
        HostFields.all.filter { it.kind != FieldKind.WORK }.forEach { field ->
            trees.putTree(field.treeKey, ComputedPrefixTree { field.values() }, TreeKeyLocation.NONE, TreeKeyLocation.NONE, null)
        }
        trees.putTree(HostTreeKeys.issueId, ComputedPrefixTree { XdIssue.all().toList().map { it.idReadable to IssueFieldValue(it) } },
            TreeKeyLocation.NONE, TreeKeyLocation.NONE, null)
        trees.putTree(HostTreeKeys.period, ParsingPrefixTree(Regex("[0-9wdhm]*", RegexOption.IGNORE_CASE)) { text ->
            parseDuration(text)?.let { WorkItemPart(text, it) }
        }, TreeKeyLocation.NONE, TreeKeyLocation.NONE, null)
        trees.putTree(HostTreeKeys.dateTime, ParsingPrefixTree(Regex("[0-9-]*")) { text ->
            runCatching { LocalDate.parse(text) }.getOrNull()?.takeIf { text.length == 10 }?.let { dateValue(text, it, it.plusDays(1)) }
        }, TreeKeyLocation.NONE, TreeKeyLocation.NONE, null)
        trees.putTree(HostTreeKeys.datePeriod, ParsingPrefixTree(Regex("[0-9-]*")) { text ->
            Regex("(\\d{4})-(\\d{2})").matchEntire(text)?.let {
                val month = LocalDate(it.groupValues[1].toInt(), it.groupValues[2].toInt().coerceIn(1, 12), 1)
                dateValue(text, month, month.plusMonths(1))
            }
        }, TreeKeyLocation.NONE, TreeKeyLocation.NONE, null)
        trees.putTree(HostTreeKeys.relativeDate, ComputedPrefixTree {
            val today = LocalDate.now(xdApplicationMetaData.timezone)
            listOf(-1 to "yesterday", 0 to "today", 1 to "tomorrow").map { (shift, name) ->
                name to dateValue(name, today.plusDays(shift), today.plusDays(shift + 1))
            }
        }, TreeKeyLocation.NONE, TreeKeyLocation.NONE, null)
        trees.putTree(HostTreeKeys.workTypes, ComputedPrefixTree {
            XdWorkItemType.all().toList().map { it.name to WorkItemPart(it.name, it) }
        }, TreeKeyLocation.NONE, TreeKeyLocation.NONE, null)
        (trees as jetbrains.charisma.keyword.PrefixTrees).filterTreeKeys =
            HostFields.all.filter { it.kind in listOf(FieldKind.ENUM, FieldKind.USER, FieldKind.PROJECT, FieldKind.TAG) }.map { it.treeKey }
    }
}

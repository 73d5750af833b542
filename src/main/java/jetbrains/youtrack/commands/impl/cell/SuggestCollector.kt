/*
 * Gathers parser suggestions into three buckets by how the matched text compares with each option:
 * exact, prefix or other. It skips suggestables and field aliases it has already seen, and it
 * counts down a limit taken from commandService.suggestLimit. addSuggestable feeds items in and
 * reports through canAdd whether room is left. Reading suggestItems returns exact matches first,
 * then prefix matches, then the rest. On that read, options shared case-insensitively by several
 * items are qualified with their field names, and each item gets a trailing space and a caret
 * position.
 */
package jetbrains.youtrack.commands.impl.cell

import java.util.Calendar

import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.parser.date.DatePeriod
import jetbrains.charisma.parser.filter.BaseFieldNode
import jetbrains.charisma.parser.filter.EntityFieldValue
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.youtrack.api.commands.ICommand
import jetbrains.youtrack.api.commands.commandService
import jetbrains.youtrack.api.context.ICommandContext
import jetbrains.youtrack.api.dates.dateFormats
import jetbrains.youtrack.api.parser.LocalContext
import jetbrains.youtrack.api.parser.Suggestable
import jetbrains.youtrack.api.parser.Suggestion
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.parser.base.SuggestItem
import jetbrains.youtrack.persistent.timezone

import org.apache.commons.lang3.StringUtils
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormatter

class SuggestCollector(val command: ICommand?, val context: ICommandContext) {

    private val exactMatchItems = arrayListOf<SuggestItem>()
    private val prefixMatchItems = arrayListOf<SuggestItem>()
    private val otherItems = arrayListOf<SuggestItem>()
    /**
     * Holds the suggestables that have been recorded, so later calls with the same one are
     * ignored.
     */
    private val alreadyAdded = hashSetOf<Suggestable>()
    /**
     * Holds field-node aliases, so each alias yields at most one field suggestion. An alias is
     * recorded even when its suggestion comes back null.
     */
    private val alreadyAddedFieldAliases = hashSetOf<String>()

    /**
     * The count of remaining slots, decremented by each recorded suggestion. add itself never
     * consults it; addSuggestable only reports it through canAdd.
     */
    private var max = commandService.suggestLimit

    val suggestItems: Iterable<SuggestItem>
        get() {
            val suggestItems = suggestItemsRaw
            if (suggestItems.isNotEmpty()) {
                val options = hashMapOf<String, Pair<SuggestItem, Boolean>>()
                // Example: "Open" from State and "open" from Resolution share the key "open". The
                // second becomes "Resolution open" at once and flags the first, which the next
                // loop turns into "State Open". The renames change the stored items themselves.
                for (item in suggestItems) {
                    val option = item.option
                    val currentOption = option.lowercase()
                    val seen = options[currentOption]
                    if (seen != null) {
                        item.addFieldName()
                        if (!seen.second) {
                            options[currentOption] = Pair(seen.first, true)
                        }
                    } else {
                        options[currentOption] = Pair(item, false)
                    }
                }
                for ((firstItem, duplicated) in options.values) {
                    if (duplicated) {
                        firstItem.addFieldName()
                    }
                }
            }
            return suggestItems.map { setCaretPosition(it) }
        }

    private val suggestItemsRaw: Iterable<SuggestItem>
        get() = exactMatchItems + prefixMatchItems + otherItems

    /**
     * Shifts the match range by the name length plus the space, so the highlight stays on the
     * original option. For "State", both ends move by 6. Items without a category name, and items
     * that are not Suggestion, are left as they are.
     */
    private fun SuggestItem.addFieldName() {
        if (this is Suggestion) {
            val fieldName = this.categoryName
            if (!fieldName.isNullOrEmpty()) {
                val moveMatch = fieldName.length + 1
                option = "$fieldName $option"
                matchingStart += moveMatch
                matchingEnd += moveMatch
            }
        }
    }

    /**
     * Only items without a suffix are changed. Example: completionStart 10, no prefix, option
     * "Open", suffix " " gives a caret of 15.
     */
    private fun setCaretPosition(item: SuggestItem): SuggestItem {
        if (item is Suggestion) {
            if (item.suffix.isNullOrEmpty()) {
                item.suffix = " "
                item.caretPosition = item.completionStart + (item.prefix?.length ?: 0) + item.option.length + (item.suffix?.length ?: 0)
            }
        }
        return item
    }

    fun canAdd() = max > 0

    /**
     * Returns whether more items may be added. It does so even for null or repeated suggestables,
     * which are skipped without using a slot.
     */
    fun addSuggestable(suggestable: Suggestable?, matchingText: String, completionStart: Int, completionEnd: Int): Boolean {
        if (suggestable != null && !alreadyAdded.contains(suggestable)) {
            var suggestion: Suggestion?
            if (suggestable is BaseFieldNode<*>) {
                val alias = suggestable.alias.alias
                if (alreadyAddedFieldAliases.contains(alias)) {
                    return canAdd()
                } else {
                    suggestion = suggestable.getSuggestion(
                            context.projects,
                            matchingText,
                            completionStart,
                            completionEnd,
                            localizer.localizedMsg("AbstractTokensCell.change_{0}", arrayOf(suggestable.field.getPresentation()))
                    )
                    alreadyAddedFieldAliases.add(alias)
                }
            } else {
                // Suggestables that are not field nodes get a local context built on the command
                // context's projects.
                val local = LocalContext(context.projects, null, context)
                suggestion = suggestable.getSuggestion(local, matchingText, completionStart, completionEnd)
            }
            if (suggestion != null) {
                add(suggestion, suggestable, matchingText)
            }
            return canAdd()
        } else {
            return canAdd()
        }
    }

    private fun add(suggestion: Suggestion, value: Suggestable, matchingText: String) {
        // Suggestions for a command in error are marked incomplete.
        if (command != null && command.isError) suggestion.complete = false

        if (value is EntityFieldValue) {
            val fieldValue = value.fieldValue
            if (fieldValue is DatePeriod) {
                suggestion.description = printDate(fieldValue.from, dateFormats.humanDate)

                // Numeric text is read as a day of the current month in the application timezone.
                // Example: "15" in a 30-day month sets the day to 15, turns the option into the
                // parsable date and highlights its last two characters. Text that overflows Int is
                // caught and handled like any other text.
                if (!matchingText.isBlank() && StringUtils.isNumeric(matchingText)) {
                    var matchingInt: Int?
                    try {
                        matchingInt = matchingText.toInt()
                    } catch (e: NumberFormatException) {
                        matchingInt = null
                    }

                    if (matchingInt != null) {
                        val calendar = Calendar.getInstance(xdApplicationMetaData.timezone.toTimeZone())
                        if (matchingInt <= calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                            calendar.set(Calendar.DAY_OF_MONTH, matchingInt)
                            suggestion.option = printDate(calendar.timeInMillis, dateFormats.parsableDateFormat)
                            suggestion.description = printDate(calendar.timeInMillis, dateFormats.humanDate)
                            suggestion.matchingStart = suggestion.option.length - matchingText.length
                            suggestion.matchingEnd = suggestion.option.length

                            // An identical date option already in the prefix or other buckets
                            // causes a return before the value is recorded or a slot is used.
                            if ((otherItems + prefixMatchItems).any { it.option == suggestion.option }) {
                                return
                            }
                        }
                    }
                }
            }
        }

        alreadyAdded.add(value)

        // Chooses the bucket ignoring case: an equal option means exact, a leading match means
        // prefix, anything else means other.
        if (matchingText.equals(suggestion.option, ignoreCase = true)) {
            exactMatchItems.add(suggestion)
        } else if (suggestion.option.startsWith(matchingText, ignoreCase = true)) {
            prefixMatchItems.add(suggestion)
        } else {
            otherItems.add(suggestion)
        }
        max--
    }

    /**
     * Uses the localizer's locale and the logged-in user's timezone. A null timestamp prints the
     * epoch in UTC.
     */
    private fun printDate(timestamp: Long?, format: DateTimeFormatter): String {
        return format
                .withLocale(localizer.locale)
                .print(timestamp?.let { DateTime(it, timezone(loggedInUser)) } ?: DateTime(0L, DateTimeZone.UTC))
    }
}

/*
 * Exposes a highlighted text range to REST clients as a start, a length, a numeric type and a
 * style name.
 */
package jetbrains.youtrack.commands.rest

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.parser.search.RingQueryAssistApiAdapter
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.api.commands.ICell
import jetbrains.youtrack.api.commands.Range
import jetbrains.youtrack.gaprest.util.SingletonEntity

open class StyleRange(@get:JsonIgnore val range: Range? = null) : SingletonEntity() {
    open val start: Int? by readOnlyDelegate { range?.start }
    /**
     * Length is end minus start, so a range from 4 to 9 gives 5.
     */
    open val length: Int? by readOnlyDelegate { range?.let { it.end - it.start } }
    open val type: Int? by readOnlyDelegate { range?.type }
    /**
     * Only cell ranges get a style, so any other range, or none, yields an empty string.
     */
    open val style: String by readOnlyDelegate { if (range is ICell) RingQueryAssistApiAdapter.toQueryAssistStyle(range.underlineStyle) else "" }

    override fun isAccessible(): Boolean = true
}

// Stand-in for the host's public REST API markers and entities (jetbrains.youtrack.api.rest).
package jetbrains.youtrack.api.rest

import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.gaprest.util.SingletonEntity
import jetbrains.youtrack.parser.base.SuggestItem

/** Marks what the public REST documentation covers. */
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
annotation class RestPublic

/** A completion suggestion as the REST API gives it. */
open class Suggestion(private val item: SuggestItem? = null) : SingletonEntity() {
    open val option: String? by readOnlyDelegate { item?.option }
    open val description: String? by readOnlyDelegate { item?.description }
    open val prefix: String? by readOnlyDelegate { item?.prefix }
    open val suffix: String? by readOnlyDelegate { item?.suffix }
    open val group: String? by readOnlyDelegate { item?.group }
    open val completionStart: Int? by readOnlyDelegate { item?.completionStart }
    open val completionEnd: Int? by readOnlyDelegate { item?.completionEnd }
    open val matchingStart: Int? by readOnlyDelegate { item?.matchingStart }
    open val matchingEnd: Int? by readOnlyDelegate { item?.matchingEnd }
    open val caret: Int? by readOnlyDelegate { item?.caretPosition }
    open val className: String? by readOnlyDelegate { (item as? jetbrains.youtrack.api.parser.Suggestion)?.optionCssClass }

    override fun equals(other: Any?) = other is Suggestion && other.javaClass == javaClass && other.item == item
    override fun hashCode() = item.hashCode()
}

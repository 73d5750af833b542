/*
 * Value predicate for suggestions: accepts non-primary values, turns on shouldSuggest filtering in
 * the base class, and rejects values that were already used.
 */
package jetbrains.youtrack.commands.predicate

import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.context.ICommandContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue

internal class SuggestFieldValuePredicate(context: ICommandContext, commandType: PredefinedCommandType?, field: IField?, val usedValues: Set<IFieldValue<*>>?, val commandList: ICommandList) : BaseFieldValuePredicate(context, commandType, field) {
    override val onlyPrimary: Boolean = false

    override val isSuggest: Boolean
        get() = true

    override fun matches(value: Any?): Boolean {
        // A null usedValues excludes nothing; a used value is refused before the base check runs.
        return !(value != null && usedValues?.contains(value) ?: false) && super.matches(value)
    }
}

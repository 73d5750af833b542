/*
 * Accepts a value only when it is an ICommandExecutorFactory that can create an executor for the
 * context, command type and field; IFieldValue instances are first filtered by the primary and
 * suggestion flags.
 */
package jetbrains.youtrack.commands.predicate

import jetbrains.youtrack.api.commands.ICommandExecutorFactory
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.context.ICommandContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue

abstract class BaseFieldValuePredicate(context: ICommandContext, commandType: PredefinedCommandType?, val field: IField?) : CommandParserPredicate(context, commandType) {

    abstract val isSuggest: Boolean

    override fun matches(value: Any?): Boolean {
        if (value is IFieldValue<*> && (onlyPrimary && !value.isPrimary || isSuggest && !value.shouldSuggest(commandType))) {
            return false
        }

        // A value that is not a factory always yields false.
        return (value as? ICommandExecutorFactory)?.canCreateExecutor(context, commandType, field, isSuggest) ?: false
    }
}

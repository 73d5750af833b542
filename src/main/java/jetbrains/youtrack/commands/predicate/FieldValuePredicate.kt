/*
 * Value predicate for running commands: the command type comes from the optional
 * PredefinedCommand, only primary values match, and suggestion filtering is off.
 */
package jetbrains.youtrack.commands.predicate

import jetbrains.youtrack.api.context.ICommandContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.commands.impl.type.PredefinedCommand

internal class FieldValuePredicate(context: ICommandContext, commandType: PredefinedCommand?, field: IField?) : BaseFieldValuePredicate(context, commandType?.predefinedCommandType, field) {
    override val onlyPrimary: Boolean = true

    override val isSuggest: Boolean = false
}

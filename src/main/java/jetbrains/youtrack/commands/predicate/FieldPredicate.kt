/*
 * Field predicate for running commands: unwraps the optional PredefinedCommand to its type and
 * accepts only primary field nodes.
 */
package jetbrains.youtrack.commands.predicate

import jetbrains.youtrack.api.context.ICommandContext
import jetbrains.youtrack.commands.impl.type.PredefinedCommand

internal class FieldPredicate(context: ICommandContext, commandType: PredefinedCommand?) : BaseFieldPredicate(context, commandType?.predefinedCommandType) {

    override val onlyPrimary: Boolean = true
}

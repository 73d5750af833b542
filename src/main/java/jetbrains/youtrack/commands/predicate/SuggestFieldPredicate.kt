/*
 * Field predicate for suggestions: takes the command type directly and also accepts non-primary
 * field nodes.
 */
package jetbrains.youtrack.commands.predicate

import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.context.ICommandContext

internal class SuggestFieldPredicate(context: ICommandContext, commandType: PredefinedCommandType?) : BaseFieldPredicate(context, commandType) {
    override val onlyPrimary: Boolean = false
}

/*
 * Base for command parser predicates that holds the command context and the optional command type;
 * subclasses set onlyPrimary to drop non-primary matches.
 */
package jetbrains.youtrack.commands.predicate

import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.context.ICommandContext
import jetbrains.youtrack.parser.api.IPredicate

abstract class CommandParserPredicate(protected val context: ICommandContext, protected val commandType: PredefinedCommandType?) : IPredicate {

    abstract val onlyPrimary: Boolean

}

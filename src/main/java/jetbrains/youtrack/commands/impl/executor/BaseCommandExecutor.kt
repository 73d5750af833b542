/*
 * Default executor behaviour: no target field and not a tail command, overridden where a subclass
 * needs otherwise.
 */
package jetbrains.youtrack.commands.impl.executor

import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.parser.IField

abstract class BaseCommandExecutor : ICommandExecutor {

    override val field: IField?
        get() {
            return null
        }

    override val isTailCommand: Boolean
        get() = false
}

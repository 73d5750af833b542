/*
 * Wraps a command quick fix as a REST entity whose message and button text come from the wrapped
 * fix, or are null when no fix was given.
 */
package jetbrains.youtrack.commands.rest

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.api.commands.CommandQuickFix
import jetbrains.youtrack.gaprest.util.SingletonEntity

open class ParsedCommandQuickFix<T>(@get:JsonIgnore val commandQuickFix: CommandQuickFix? = null) : SingletonEntity() {
    open val message: String? by readOnlyDelegate { commandQuickFix?.message }
    open val buttonMessage: String? by readOnlyDelegate { commandQuickFix?.buttonMessage }
    /**
     * Typed payload set separately by callers rather than derived from the wrapped fix.
     */
    open var summary: T by nullableDelegate()

    override fun isAccessible(): Boolean = true
}

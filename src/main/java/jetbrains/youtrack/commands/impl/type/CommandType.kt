/*
 * Base for command types the parser can suggest; subclasses read shouldSuggest to turn their
 * suggestions off.
 */
package jetbrains.youtrack.commands.impl.type

import jetbrains.youtrack.api.parser.Suggestable

abstract class CommandType(protected val shouldSuggest: Boolean = true) : Suggestable {

    /**
     * Subclasses that expose a name must override this, because the base getter throws
     * UnsupportedOperationException.
     */
    open val name: String
        get() {
            throw UnsupportedOperationException()
        }

    override val containsKeyWords: Boolean
        get() = super<Suggestable>.containsKeyWords

    open val isPrimary: Boolean
        get() = true
}

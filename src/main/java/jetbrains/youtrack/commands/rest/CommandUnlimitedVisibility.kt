/*
 * A command visibility with no restriction, identified as "unlimited" and always accessible.
 */
package jetbrains.youtrack.commands.rest

import jetbrains.youtrack.api.rest.RestPublic

@RestPublic
open class CommandUnlimitedVisibility : CommandVisibility() {
    override fun getId(): String = "unlimited"
    override fun isAccessible(): Boolean = true
}

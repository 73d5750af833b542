/*
 * A REST-visible command visibility limited to the given user groups and users, both empty by
 * default, and always reported as accessible.
 */
package jetbrains.youtrack.commands.rest

import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.security.UserGroup
import jetbrains.youtrack.api.rest.RestPublic

@RestPublic
open class CommandLimitedVisibility(
        val permittedGroups: List<UserGroup> = emptyList(),
        val permittedUsers: List<User> = emptyList()
) : CommandVisibility() {
    override fun getId(): String = "commandVisibility"
    override fun isAccessible(): Boolean = true
}

/*
 * Turns a remembered recent command into a suggestion that also carries its comment and who may
 * see it, picking unlimited or limited visibility from the command's user and group lists.
 */
package jetbrains.youtrack.commands.rest

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.main.isEmpty
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.security.UserGroup
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.api.rest.Suggestion
import jetbrains.youtrack.commands.recent.InMemoryRecentCommand
import jetbrains.youtrack.gaprest.db.XodusDatabase

open class RecentCommandSuggestion(@get:JsonIgnore val recent: InMemoryRecentCommand? = null) : Suggestion(recent) {
    open val comment: String? by readOnlyDelegate {
        recent?.comment
    }

    // A command without visible users or groups is visible to everyone
    open val visibility: CommandVisibility by readOnlyDelegate {
        // A recent command must be present here, because the non-null assertion throws if the
        // suggestion was built without one.
        recent.let {
            when {
                it!!.visibleUsers.isEmpty() && it.visibleGroups.isEmpty() -> CommandUnlimitedVisibility()
                else -> CommandLimitedVisibility(it.visibleGroups.map { group -> XodusDatabase.wrap(UserGroup::class.java, group.entity) }.toList(),
                        it.visibleUsers.map { user -> XodusDatabase.wrap(User::class.java, user.entity) }.toList())
            }
        }
    }
}

/*
 * Keeps recent-command visibility in step with user-group changes. When one group is merged into
 * another, each recent command permitted to the source group is switched to the target group. When
 * a group is deleted, it is only removed from permitted groups, and the successor is not added.
 * hasUsages reports whether any recent command still lists a group.
 */
package jetbrains.youtrack.commands.recent

import jetbrains.youtrack.api.user.UserGroupMergeHandler
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Component

@Component
class RecentCommandUserGroupMergeHandler : UserGroupMergeHandler {
    override fun groupMerged(from: XdUserGroup, to: XdUserGroup) {
        // The matches are copied into a list first, so the loop does not change permittedGroup
        // while the filtering query is still being read.
        getRelatedCommands(from).toList().forEach { command ->
            command.permittedGroup.remove(from)
            command.permittedGroup.add(to)
        }
    }

    override fun groupDeleted(deleted: XdUserGroup, successor: XdUserGroup) {
        getRelatedCommands(deleted).toList().forEach { command ->
            command.permittedGroup.remove(deleted)
        }
    }

    fun hasUsages(group: XdUserGroup): Boolean = getRelatedCommands(group).isNotEmpty

    private fun getRelatedCommands(group: XdUserGroup) = XdRecentCommand.all().filter { contains(it.permittedGroup, group) }
}

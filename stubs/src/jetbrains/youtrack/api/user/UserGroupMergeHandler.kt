// Stand-in for the host's group merge hook (jetbrains.youtrack.api.user): told when one group is
// merged into another or deleted.
package jetbrains.youtrack.api.user

import jetbrains.youtrack.core.persistent.user.XdUserGroup

interface UserGroupMergeHandler {
    fun groupMerged(from: XdUserGroup, to: XdUserGroup)
    fun groupDeleted(deleted: XdUserGroup, successor: XdUserGroup)
}

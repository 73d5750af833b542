/*
 * Stores one command string under a user profile, together with an optional blob comment, links to
 * permitted users and groups, and a long execution value.
 */
package jetbrains.youtrack.commands.recent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.persistent.XdUserProfile
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp

class XdRecentCommand(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<RecentCommandImpl, XdRecentCommand>()

    /**
     * Required parent link whose inverse is the profile's recentCommands children, so each record
     * belongs to exactly one profile.
     */
    var userProfile: XdUserProfile by xdParent(XdUserProfile::recentCommands)

    var command by xdRequiredStringProp()

    var comment by xdBlobStringProp()

    val permittedGroup by xdLink0_N(XdUserGroup)

    val permittedUser by xdLink0_N(XdUser)

    var recentExecution by xdLongProp()
}

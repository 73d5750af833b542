// Stand-in for the host's user profiles and time zones (jetbrains.youtrack.persistent).
package jetbrains.youtrack.persistent

import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink0_1
import org.joda.time.DateTimeZone

class XdUserProfile(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUserProfile>()

    var user by xdLink0_1(XdUser)
}

/** The profile is made the first time it is asked for. */
val XdUser.profile: XdUserProfile
    get() = entity.getLink("profile")?.let { XdUserProfile.wrap(it) }
        ?: XdUserProfile.new { user = this@profile }.also { entity.setLink("profile", it.entity) }

fun timezone(user: XdUser): DateTimeZone = user.timeZoneId?.let { DateTimeZone.forID(it) } ?: xdApplicationMetaData.timezone

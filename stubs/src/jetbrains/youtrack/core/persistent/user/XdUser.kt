// Stand-in for the host's user and group entities (jetbrains.youtrack.core.persistent.user),
// stored in the in-memory entity store.
package jetbrains.youtrack.core.persistent.user

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdUser(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUser>() {
        const val GUEST_LOGIN = "guest"
        fun findUser(login: String): XdUser? = all().filter { it.login == login }.firstOrNull()
    }

    var login by xdRequiredStringProp()
    var fullName by xdStringProp()
    var banned by xdBooleanProp()
    var timeZoneId by xdStringProp()
    val groups by xdLink0_N(XdUserGroup)

    val isGuest: Boolean get() = login == GUEST_LOGIN
}

class XdUserGroup(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUserGroup>() {
        fun findByName(name: String): XdUserGroup? = all().filter { it.name.equals(name, true) }.firstOrNull()
    }

    var name by xdRequiredStringProp()
    var allUsersGroup by xdBooleanProp()

    fun contains(user: XdUser) = allUsersGroup || entity in user.entity.getLinks("groups")
}

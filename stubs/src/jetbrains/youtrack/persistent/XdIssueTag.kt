// Stand-in for the host's issue tags (jetbrains.youtrack.persistent); an issue's tags are its
// "tags" link.
package jetbrains.youtrack.persistent

import jetbrains.charisma.persistent.issueFolders.starService
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdRequiredStringProp

class XdIssueTag(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssueTag>() {
        /** The user's own tag of that name, else a shared tag of that name, else a new tag of the user. */
        fun findOrCreate(user: XdUser, name: String): XdIssueTag? =
            all().filter { it.name.equals(name, true) && it.owner == user }.firstOrNull()
                ?: all().filter { it.name.equals(name, true) && it.name != starService.starName }.firstOrNull()
                ?: new { this.name = name; owner = user }
    }

    var name by xdRequiredStringProp()
    var owner by xdLink0_1(XdUser)
}

val XdIssue.tags: XdMutableQuery<XdIssueTag> get() = XdMutableQuery(XdIssueTag, entity, "tags")

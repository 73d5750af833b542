// Stand-in for the REST layer's entities of the store (jetbrains.youtrack.gaprest.db): REST
// wrappers of issues, projects, users and groups, found by their id or their readable key.
package jetbrains.youtrack.gaprest.db

import javax.ws.rs.NotFoundException
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.InMemoryEntityStore
import jetbrains.gap.resource.Entity as RestEntity
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.IssueFolder
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.security.UserGroup
import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

open class DatabaseEntity(open val xdEntity: XdEntity) : RestEntity {
    val id: String get() = xdEntity.getXdId()
    override fun equals(other: Any?) = other is DatabaseEntity && other.xdEntity == xdEntity
    override fun hashCode() = xdEntity.hashCode()
}

object XodusDatabase {
    /** Wraps a store entity in a REST class whose constructor takes its Xd entity. */
    fun <T> wrap(clazz: Class<T>, entity: Entity): T =
        clazz.cast(clazz.constructors.first { it.parameterCount == 1 }.newInstance(entity.toXd<XdEntity>()))

    /** The entity a request names by "id" or by the key field of its class. */
    fun <T : DatabaseEntity> find(clazz: Class<T>, fields: Map<String, Any?>): T {
        val key = keys.entries.firstOrNull { it.key.isAssignableFrom(clazz) }?.value
        val entity = (fields["id"] as? String)?.let { id -> InMemoryEntityStore.getEntity(parseId(id) ?: return@let null) }
            ?: key?.let { (type, field) -> fields[field]?.let { value -> findByKey(type, field, value) } }
            ?: throw NotFoundException("${clazz.simpleName} not found: $fields")
        // A folder named without its type is a project, the only folder of the stand-in.
        return clazz.cast(wrap(if (clazz == IssueFolder::class.java) Project::class.java else clazz, entity))
    }

    private fun parseId(id: String) = id.split("-").takeIf { it.size == 2 }
        ?.let { (type, local) -> jetbrains.exodus.entitystore.PersistentEntityId(type.toIntOrNull() ?: return null, local.toLongOrNull() ?: return null) }

    private fun findByKey(type: String, field: String, value: Any): Entity? = InMemoryEntityStore.getAll(type).firstOrNull {
        if (field == "idReadable") it.toXd<XdIssue>().idReadable.equals(value.toString(), true)
        else it.getProperty(field)?.toString().equals(value.toString(), true)
    }

    /** How requests name entities of each REST class: the store's entity type and the key field. */
    private val keys = linkedMapOf(
        Issue::class.java to ("Issue" to "idReadable"),
        IssueFolder::class.java to ("Project" to "shortName"),
        User::class.java to ("User" to "login"),
        UserGroup::class.java to ("UserGroup" to "name")
    )
}

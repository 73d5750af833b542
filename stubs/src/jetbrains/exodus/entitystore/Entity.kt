// Stand-in for the host's entity store (jetbrains.exodus.entitystore): an in-memory store of
// typed entities with properties and links, and the change multiplexer that reports changes on flush.
package jetbrains.exodus.entitystore

import java.util.concurrent.atomic.AtomicLong

interface EntityId {
    val typeId: Int
    val localId: Long
}

data class PersistentEntityId(override val typeId: Int, override val localId: Long) : EntityId {
    override fun toString() = "$typeId-$localId"
}

/**
 * Unlike Xodus's Entity, setProperty here accepts null and returns nothing, getLinks gives a plain
 * list instead of an EntityIterable, and delete returns nothing instead of a boolean.
 */
interface Entity {
    val type: String
    val id: EntityId
    val isNew: Boolean
    val isRemoved: Boolean
    fun getProperty(name: String): Comparable<*>?
    fun setProperty(name: String, value: Comparable<*>?)
    fun getLink(name: String): Entity?
    fun getLinks(name: String): List<Entity>
    fun setLink(name: String, target: Entity?)
    fun addLink(name: String, target: Entity)
    fun deleteLink(name: String, target: Entity)
    fun delete()
}

/**
 * One entity of the in-memory store. A snapshot (taken on the first change since the last flush)
 * keeps the values a listener sees as "old".
 */
class MemoryEntity internal constructor(
    override val type: String,
    override val id: EntityId,
    private val props: MutableMap<String, Comparable<*>?> = linkedMapOf(),
    private val links: MutableMap<String, MutableList<Entity>> = linkedMapOf(),
    val current: MemoryEntity? = null
) : Entity {
    override var isNew = current == null
        internal set
    override var isRemoved = false
        private set

    override fun getProperty(name: String) = props[name]
    override fun setProperty(name: String, value: Comparable<*>?) {
        if (props[name] == value) return
        touch()
        props[name] = value
    }

    override fun getLink(name: String) = links[name]?.firstOrNull()
    override fun getLinks(name: String): List<Entity> = links[name]?.toList() ?: emptyList()
    override fun setLink(name: String, target: Entity?) {
        if (getLink(name) == target && (links[name]?.size ?: 0) <= 1) return
        touch()
        links[name] = target?.let { mutableListOf(it) } ?: mutableListOf()
    }

    override fun addLink(name: String, target: Entity) {
        val list = links.getOrPut(name) { mutableListOf() }
        if (target in list) return
        touch()
        list.add(target)
    }

    override fun deleteLink(name: String, target: Entity) {
        if (links[name]?.contains(target) != true) return
        touch()
        links[name]!!.remove(target)
    }

    override fun delete() {
        if (isRemoved) return
        touch()
        isRemoved = true
        InMemoryEntityStore.removed(this)
    }

    private fun touch() = InMemoryEntityStore.changing(this)

    internal fun snapshot() = MemoryEntity(type, id, LinkedHashMap(props),
        links.mapValuesTo(linkedMapOf()) { it.value.toMutableList() }, this)

    /** A snapshot is the same entity as the live one. */
    override fun equals(other: Any?) = other is MemoryEntity && other.id == id
    override fun hashCode() = id.hashCode()
    override fun toString() = "$type[$id]"
}

/** The store: entities by type, and the changes since the last flush. */
object InMemoryEntityStore {
    private val typeIds = linkedMapOf<String, Int>()
    private val entities = linkedMapOf<String, MutableList<MemoryEntity>>()
    private val nextLocalId = hashMapOf<String, AtomicLong>()
    private val created = linkedSetOf<MemoryEntity>()
    private val snapshots = linkedMapOf<MemoryEntity, MemoryEntity>()
    private val deleted = linkedSetOf<MemoryEntity>()
    var multiplexer = TransientChangesMultiplexer()
        private set

    @Synchronized
    fun getEntityTypeId(type: String, allowCreate: Boolean = true): Int =
        typeIds[type] ?: if (allowCreate) (typeIds.size).also { typeIds[type] = it } else -1

    @Synchronized
    fun newEntity(type: String): Entity {
        val localId = nextLocalId.getOrPut(type) { AtomicLong() }.getAndIncrement()
        val entity = MemoryEntity(type, PersistentEntityId(getEntityTypeId(type), localId))
        entities.getOrPut(type) { mutableListOf() }.add(entity)
        created.add(entity)
        return entity
    }

    @Synchronized
    fun getAll(type: String): List<Entity> = entities[type]?.toList() ?: emptyList()

    @Synchronized
    fun getEntity(id: EntityId): Entity? =
        typeIds.entries.firstOrNull { it.value == id.typeId }?.let { entry -> entities[entry.key]?.firstOrNull { it.id.localId == id.localId } }

    @Synchronized
    internal fun changing(entity: MemoryEntity) {
        if (entity !in created && entity !in snapshots) snapshots[entity] = entity.snapshot()
    }

    @Synchronized
    internal fun removed(entity: MemoryEntity) {
        entities[entity.type]?.remove(entity)
        if (!created.remove(entity)) deleted.add(entity)
    }

    /** Ends the current change set: new entities stop being new and listeners hear of every change. */
    fun flush() {
        val (added, updated, removed) = synchronized(this) {
            val result = Triple(created.toList(), snapshots.filterKeys { it !in deleted }.toList(), deleted.toList())
            created.forEach { it.isNew = false }
            created.clear(); snapshots.clear(); deleted.clear()
            result
        }
        added.forEach { multiplexer.fire(it) { l, xd -> l.addedSync(xd(it)) } }
        updated.forEach { (entity, old) -> multiplexer.fire(entity) { l, xd -> l.updatedSync(xd(old), xd(entity)) } }
        removed.forEach { multiplexer.fire(it) { l, xd -> l.removedSync(xd(it)) } }
    }

    /** Empties the store, for a new start of the example host or a test. */
    @Synchronized
    fun clear() {
        entities.clear(); nextLocalId.clear(); created.clear(); snapshots.clear(); deleted.clear()
        multiplexer = TransientChangesMultiplexer()
    }
}

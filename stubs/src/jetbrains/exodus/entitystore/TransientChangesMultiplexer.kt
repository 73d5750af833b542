// Stand-in for the host's change multiplexer (jetbrains.exodus.entitystore): listeners per entity
// type, told of the changes that InMemoryEntityStore.flush() reports.
package jetbrains.exodus.entitystore

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.listener.XdEntityListener

class TransientChangesMultiplexer {
    private val listeners = mutableListOf<Pair<XdEntityType<*>, XdEntityListener<*>>>()

    @Synchronized
    fun <T : XdEntity> add(type: XdEntityType<T>, listener: XdEntityListener<T>) {
        listeners.add(type to listener)
    }

    @Suppress("UNCHECKED_CAST")
    internal fun fire(entity: Entity, call: (XdEntityListener<XdEntity>, (Entity) -> XdEntity) -> Unit) {
        val matching = synchronized(this) { listeners.filter { it.first.entityType == entity.type } }
        matching.forEach { (type, listener) ->
            call(listener as XdEntityListener<XdEntity>) { type.wrap(it) }
        }
    }
}

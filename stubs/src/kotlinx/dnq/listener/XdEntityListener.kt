// Stand-in for DNQ entity listeners (kotlinx.dnq.listener), called by InMemoryEntityStore.flush().
package kotlinx.dnq.listener

import jetbrains.exodus.entitystore.TransientChangesMultiplexer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

/**
 * Only sync callbacks here, unlike DNQ, which also has async ones.
 */
interface XdEntityListener<in T : XdEntity> {
    fun addedSync(added: T) {}
    fun updatedSync(old: T, current: T) {}
    fun removedSync(removed: T) {}
}

fun <T : XdEntity> TransientChangesMultiplexer.addListener(type: XdEntityType<T>, listener: XdEntityListener<T>) =
    add(type, listener)

// Stand-in for the REST layer's markers and store access (jetbrains.youtrack.gaprest).
package jetbrains.youtrack.gaprest

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.InMemoryEntityStore

/** Marks what the public REST documentation leaves out. */
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY)
annotation class RestInternal

class TransientSession {
    fun getEntity(id: EntityId): Entity = InMemoryEntityStore.getEntity(id) ?: throw IllegalArgumentException("No entity $id")
}

class TransientEntityStore {
    val threadSession: TransientSession? = TransientSession()
}

val transientEntityStore = TransientEntityStore()

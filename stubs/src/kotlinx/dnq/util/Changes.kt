// Stand-in for DNQ change inspection (kotlinx.dnq.util): on the "old" entity a listener receives,
// compares a property with the current value.
package kotlinx.dnq.util

import jetbrains.exodus.entitystore.MemoryEntity
import kotlinx.dnq.XdEntity
import kotlin.reflect.KProperty1

fun <R : XdEntity> R.hasChanges(property: KProperty1<R, *>): Boolean {
    val current = (entity as? MemoryEntity)?.current ?: return false
    return current.getProperty(property.name) != entity.getProperty(property.name) ||
        current.getLinks(property.name) != entity.getLinks(property.name)
}

// Stand-in for DNQ queries (kotlinx.dnq.query): lazily evaluated queries over the in-memory store
// and the link collections of an entity.
package kotlinx.dnq.query

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.NodeBase
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlin.reflect.KProperty1

open class XdQuery<out T : XdEntity>(val entityType: XdEntityType<T>, private val source: () -> Iterable<Entity>) {
    val entityIterable: Iterable<Entity> get() = source().filter { !it.isRemoved }
    internal fun items(): List<T> = entityIterable.map { entityType.wrap(it) }
}

class XdMutableQuery<T : XdEntity>(entityType: XdEntityType<T>, private val owner: Entity, private val link: String) :
    XdQuery<T>(entityType, { owner.getLinks(link) }) {
    fun add(entity: T) = owner.addLink(link, entity.entity)
    fun remove(entity: T) = owner.deleteLink(link, entity.entity)
    fun clear() = owner.getLinks(link).forEach { owner.deleteLink(link, it) }
}

/** The receiver of filter clauses. */
object FilteringContext {
    infix fun <V> V?.eq(value: V?): Boolean = this == value
    fun <T : XdEntity> contains(link: XdQuery<T>, entity: T): Boolean = link.contains(entity)
}

/**
 * Unlike DNQ, which turns a filter clause into a database query and accepts only its own
 * operators, this stub runs the clause as plain Kotlin on each wrapped, non-removed entity, so any
 * Boolean expression is accepted and eq is ordinary equality.
 */
fun <T : XdEntity> XdQuery<T>.filter(clause: FilteringContext.(T) -> Boolean): XdQuery<T> =
    XdQuery(entityType) { entityIterable.filter { FilteringContext.clause(entityType.wrap(it)) } }

fun <T : XdEntity> XdMutableQuery<T>.addAll(elements: Iterable<T>) = elements.forEach { add(it) }
fun <T : XdEntity> XdQuery<T>.asIterable(): Iterable<T> = items()
fun <T : XdEntity> XdQuery<T>.asSequence(): Sequence<T> = items().asSequence()
fun <T : XdEntity> XdQuery<T>.toList(): List<T> = items()
fun <T : XdEntity> XdQuery<T>.first(): T = items().first()
fun <T : XdEntity> XdQuery<T>.firstOrNull(): T? = items().firstOrNull()
fun <T : XdEntity> XdQuery<T>.size(): Int = entityIterable.count()
val XdQuery<*>?.isNotEmpty: Boolean get() = this != null && entityIterable.any()
operator fun <T : XdEntity> XdQuery<T>.contains(entity: T?): Boolean = entity != null && entity.entity in entityIterable

fun <T : XdEntity, V : Comparable<V>> XdQuery<T>.sortedBy(property: KProperty1<T, V?>, asc: Boolean = true): XdQuery<T> =
    XdQuery(entityType) {
        val sorted = entityIterable.sortedBy { property.get(entityType.wrap(it)) }
        if (asc) sorted else sorted.reversed()
    }

fun <T : XdEntity> XdEntityType<T>.emptyQuery(): XdQuery<T> = XdQuery(this) { emptyList() }

fun <T : XdEntity> XdQuery<T>.exclude(other: XdQuery<T>): XdQuery<T> =
    XdQuery(entityType) { other.entityIterable.toSet().let { excluded -> entityIterable.filter { it !in excluded } } }

fun <T : XdEntity> XdQuery<T>.query(node: NodeBase): XdQuery<T> = XdQuery(entityType) { node.apply(entityIterable) }

fun <T : XdEntity> Iterable<Entity>?.asQuery(type: XdEntityType<T>): XdQuery<T> = XdQuery(type) { this ?: emptyList() }

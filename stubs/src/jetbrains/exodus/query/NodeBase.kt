// Stand-in for the store's query tree (jetbrains.exodus.query): each node filters or sorts the
// entities of the in-memory store. String comparisons ignore case, as issue id search needs.
package jetbrains.exodus.query

import jetbrains.exodus.entitystore.Entity

/**
 * Nodes here filter and sort entities directly in memory, whereas Xodus query nodes are
 * instantiated by its QueryEngine into iterables over the store.
 */
abstract class NodeBase {
    open fun apply(source: Iterable<Entity>): Iterable<Entity> = source.filter { matches(it) }
    open fun matches(entity: Entity): Boolean = true
}

private fun norm(value: Any?): Any? = when (value) {
    is String -> value.lowercase()
    is Int -> value.toLong()
    else -> value
}

class PropertyEqual(private val name: String, private val value: Any?) : NodeBase() {
    override fun matches(entity: Entity) = norm(entity.getProperty(name)) == norm(value)
}

class PropertyStartsWith(private val name: String, private val prefix: String) : NodeBase() {
    override fun matches(entity: Entity) = (entity.getProperty(name) as? String)?.startsWith(prefix, ignoreCase = true) == true
}

class PropertyRange(private val name: String, private val min: Comparable<*>, private val max: Comparable<*>) : NodeBase() {
    @Suppress("UNCHECKED_CAST")
    override fun matches(entity: Entity): Boolean {
        val value = norm(entity.getProperty(name)) as Comparable<Any>? ?: return false
        return value >= norm(min) as Any && value <= norm(max) as Any
    }
}

class LinkEqual(private val name: String, private val target: Entity?) : NodeBase() {
    override fun matches(entity: Entity) = entity.getLink(name) == target
}

class And(private val left: NodeBase, private val right: NodeBase) : NodeBase() {
    override fun apply(source: Iterable<Entity>) = right.apply(left.apply(source))
}

class UnaryNot(private val node: NodeBase) : NodeBase() {
    override fun apply(source: Iterable<Entity>): Iterable<Entity> = node.apply(source).toSet().let { no -> source.filter { it !in no } }
}

/** Keeps the entities of the given iterable. */
class IterableDecorator(private val iterable: Iterable<Entity>) : NodeBase() {
    override fun apply(source: Iterable<Entity>): Iterable<Entity> = iterable.toSet().let { kept -> source.filter { it in kept } }
}

@Suppress("UNCHECKED_CAST")
class SortByProperty(private val source: NodeBase?, private val name: String, private val ascending: Boolean) : NodeBase() {
    override fun apply(source: Iterable<Entity>): Iterable<Entity> {
        val sorted = (this.source?.apply(source) ?: source).sortedWith(compareBy { norm(it.getProperty(name)) as Comparable<Any>? })
        return if (ascending) sorted else sorted.reversed()
    }
}

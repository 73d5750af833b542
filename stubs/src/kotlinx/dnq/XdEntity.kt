// Stand-in for the DNQ entity layer (kotlinx.dnq): typed wrappers over the in-memory entities of
// jetbrains.exodus.entitystore.InMemoryEntityStore, their entity types and property delegates.
package kotlinx.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.InMemoryEntityStore
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1
import kotlin.reflect.full.companionObjectInstance
import kotlin.reflect.jvm.javaGetter

abstract class XdEntity(val entity: Entity) {
    val isNew: Boolean get() = entity.isNew
    val isRemoved: Boolean get() = entity.isRemoved
    fun getXdId(): String = entity.id.toString()
    override fun equals(other: Any?) = other is XdEntity && other.entity == entity
    override fun hashCode() = entity.hashCode()
    override fun toString() = "${javaClass.simpleName}(${entity.id})"
}

abstract class XdEntityType<out T : XdEntity> {
    abstract val entityType: String
    abstract fun wrap(entity: Entity): T

    /**
     * In this stub all and new work without an open transaction, unlike DNQ, where both must run
     * inside a transaction of the store.
     */
    fun all(): XdQuery<T> = XdQuery(this) { InMemoryEntityStore.getAll(entityType) }

    fun new(init: T.() -> Unit = {}): T = wrap(InMemoryEntityStore.newEntity(entityType)).apply(init)

    companion object {
        private val byName = hashMapOf<String, XdEntityType<*>>()
        internal fun register(type: XdEntityType<*>) = synchronized(byName) { byName[type.entityType] = type }
        internal fun of(entityType: String) = synchronized(byName) { byName[entityType] }
            ?: throw IllegalStateException("No entity type $entityType")
    }
}

/** An entity type named after the class it is the companion of, minus the "Xd" prefix. */
abstract class XdNaturalEntityType<T : XdEntity>(name: String? = null) : XdEntityType<T>() {
    private val xdClass = javaClass.enclosingClass
    override val entityType: String = name ?: xdClass.simpleName.removePrefix("Xd")
    private val constructor = xdClass.getConstructor(Entity::class.java)

    init {
        // Here each type registers itself when its companion object is first loaded, unlike DNQ,
        // where entity types must be registered with XdModel before use; until the companion is
        // loaded, toXd throws IllegalStateException for that type.
        register(this)
    }

    @Suppress("UNCHECKED_CAST")
    override fun wrap(entity: Entity): T = constructor.newInstance(entity) as T
}

@Suppress("UNCHECKED_CAST")
fun <T : XdEntity> Entity.toXd(): T = XdEntityType.of(type).wrap(this) as T

@Suppress("UNCHECKED_CAST")
internal fun <T : XdEntity> KClass<T>.entityType() = companionObjectInstance as XdEntityType<T>

private class Prop<T>(private val read: (Comparable<*>?) -> T) : ReadWriteProperty<XdEntity, T> {
    override fun getValue(thisRef: XdEntity, property: KProperty<*>) = read(thisRef.entity.getProperty(property.name))
    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: T) =
        thisRef.entity.setProperty(property.name, value as Comparable<*>?)
}

fun xdStringProp(): ReadWriteProperty<XdEntity, String?> = Prop { it as String? }
fun xdRequiredStringProp(): ReadWriteProperty<XdEntity, String> = Prop { (it as String?) ?: "" }
fun xdBlobStringProp(): ReadWriteProperty<XdEntity, String?> = Prop { it as String? }
fun xdLongProp(): ReadWriteProperty<XdEntity, Long> = Prop { (it as Long?) ?: 0L }
fun xdBooleanProp(): ReadWriteProperty<XdEntity, Boolean> = Prop { (it as Boolean?) ?: false }

private class Link<T : XdEntity, V : T?>(private val type: XdEntityType<T>) : ReadWriteProperty<XdEntity, V> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: XdEntity, property: KProperty<*>) =
        thisRef.entity.getLink(property.name)?.let { type.wrap(it) } as V

    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: V) =
        thisRef.entity.setLink(property.name, value?.entity)
}

fun <T : XdEntity> xdLink0_1(type: XdEntityType<T>): ReadWriteProperty<XdEntity, T?> = Link(type)
fun <T : XdEntity> xdLink1(type: XdEntityType<T>): ReadWriteProperty<XdEntity, T> = Link(type)

fun <T : XdEntity> xdLink0_N(type: XdEntityType<T>): ReadOnlyProperty<XdEntity, XdMutableQuery<T>> =
    ReadOnlyProperty { thisRef, property -> XdMutableQuery(type, thisRef.entity, property.name) }

/** The child side of a parent-children association: setting it also adds the child to the parent's link. */
fun <C : XdEntity, P : XdEntity> xdParent(children: KProperty1<P, XdMutableQuery<C>>): ReadWriteProperty<C, P> =
    object : ReadWriteProperty<C, P> {
        @Suppress("UNCHECKED_CAST")
        private val parentType by lazy {
            (children.parameters.first().type.classifier as KClass<P>).entityType()
        }

        override fun getValue(thisRef: C, property: KProperty<*>) = parentType.wrap(thisRef.entity.getLink(property.name)!!)
        override fun setValue(thisRef: C, property: KProperty<*>, value: P) {
            thisRef.entity.getLink(property.name)?.deleteLink(children.name, thisRef.entity)
            thisRef.entity.setLink(property.name, value.entity)
            value.entity.addLink(children.name, thisRef.entity)
        }
    }

fun <P : XdEntity, C : XdEntity> xdChildren0_N(parent: KProperty1<C, P>): ReadOnlyProperty<P, XdMutableQuery<C>> {
    @Suppress("UNCHECKED_CAST")
    val childType by lazy { (parent.javaGetter!!.declaringClass.kotlin as KClass<C>).entityType() }
    return ReadOnlyProperty { thisRef, property -> XdMutableQuery(childType, thisRef.entity, property.name) }
}

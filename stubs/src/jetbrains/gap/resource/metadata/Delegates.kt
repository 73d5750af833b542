// Stand-in for the property delegates of REST entities (jetbrains.gap.resource.metadata). A value is
// "provided" once it was read from a request or set.
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.pojo.POJO
import jetbrains.youtrack.gaprest.util.SingletonEntity
import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** Marks entities that hold their values in delegates. */
interface DelegateProvider<T : DelegateProvider<T>>

/** What a hand-written delegate says of its property. */
class DelegateMetadata

fun simple() = DelegateMetadata()

abstract class PropertyDelegate<R, T>(val metadata: DelegateMetadata) {
    abstract operator fun getValue(thisRef: R, property: KProperty<*>): T
    abstract operator fun setValue(thisRef: R, property: KProperty<*>, value: T)
}

private class Stored<T>(private val read: (Any?) -> T) : ReadWriteProperty<SingletonEntity, T> {
    override fun getValue(thisRef: SingletonEntity, property: KProperty<*>) = read(thisRef.values[property.name])
    override fun setValue(thisRef: SingletonEntity, property: KProperty<*>, value: T) = thisRef.store(property, value)
}

fun string(): ReadWriteProperty<SingletonEntity, String?> = Stored { it as String? }
fun integer(): ReadWriteProperty<SingletonEntity, Int> = Stored { (it as Number?)?.toInt() ?: 0 }
fun boolean(): ReadWriteProperty<SingletonEntity, Boolean> = Stored { (it as Boolean?) ?: false }

@Suppress("UNCHECKED_CAST")
fun <T> delegate(): ReadWriteProperty<SingletonEntity, T> = Stored { it as T }

@Suppress("UNCHECKED_CAST")
fun <T> nullableDelegate(): ReadWriteProperty<SingletonEntity, T> = Stored { it as T }

/** Computes the value on the first read unless one was set. */
fun <T> lazyDelegate(init: () -> T): ReadWriteProperty<SingletonEntity, T> = object : ReadWriteProperty<SingletonEntity, T> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: SingletonEntity, property: KProperty<*>): T =
        if (property.name in thisRef.values) thisRef.values[property.name] as T else init().also { thisRef.values[property.name] = it }

    override fun setValue(thisRef: SingletonEntity, property: KProperty<*>, value: T) = thisRef.store(property, value)
}

/** Computed on every read. */
fun <T> readOnlyDelegate(get: () -> T): ReadOnlyProperty<SingletonEntity, T> = ReadOnlyProperty { _, _ -> get() }

@Suppress("UNCHECKED_CAST")
fun <T> POJO.getPojo(property: KProperty<*>): T? = map[property.name] as T?

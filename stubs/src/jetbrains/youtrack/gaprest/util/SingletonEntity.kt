// Stand-in for the REST layer's base of computed entities (jetbrains.youtrack.gaprest.util): the
// values its delegates keep and which of them were provided.
package jetbrains.youtrack.gaprest.util

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.DelegateProvider
import kotlin.reflect.KProperty

open class SingletonEntity : Entity, DelegateProvider<SingletonEntity> {
    internal val values = hashMapOf<String, Any?>()
    internal val provided = hashSetOf<String>()

    fun provides(property: KProperty<*>) = property.name in provided
    fun provide(property: KProperty<*>) {
        provided.add(property.name)
    }

    internal fun store(property: KProperty<*>, value: Any?) {
        values[property.name] = value
        provided.add(property.name)
    }

    open fun isAccessible(): Boolean = true
    open fun getId(): String = javaClass.simpleName
}

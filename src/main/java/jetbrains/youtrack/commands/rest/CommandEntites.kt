/*
 * Supplies a lazily filled property delegate for CommandList. When the list is a POJO, the value
 * is read from and written to the POJO's backing map, and writes also call provide for that
 * property. Otherwise the value lives in the delegate's own field. A missing value is computed by
 * the getter on first read.
 */
package jetbrains.youtrack.commands.rest

import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.getPojo
import jetbrains.gap.resource.metadata.simple
import jetbrains.gap.resource.pojo.POJO

import kotlin.reflect.KProperty

private fun <Type: Base, Base: DelegateProvider<Base>, Target> Type.notNullLazy(getter: () -> Target) = NotNullLazy(getter)

private class NotNullLazy<Target>(val getter: () -> Target) : PropertyDelegate<CommandList, Target>(simple()) {

    private var value: Target? = null

    override fun getValue(thisRef: CommandList, property: KProperty<*>): Target {
        // POJO-backed lists keep the value in their map, others in this delegate
        var result: Target? = if (thisRef is POJO) thisRef.getPojo(property) else value
        // A null result, whether absent or stored as null, triggers the getter, and the computed
        // value is kept in the delegate field.
        if (result == null) {
            result = getter()
            value = result
        }
        return result as Target
    }

    override fun setValue(thisRef: CommandList, property: KProperty<*>, value: Target) {
        if (thisRef is POJO) {
            (thisRef.map as MutableMap<String, Target>)[property.name] = value
            thisRef.provide(property)
        } else {
            this.value = value
        }
    }
}

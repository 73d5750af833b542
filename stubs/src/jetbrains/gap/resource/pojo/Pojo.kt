// Stand-in for the REST layer's raw request entities (jetbrains.gap.resource.pojo): the JSON fields
// of a request, and their adaptation to an entity class. Nested entities are adapted by the type of
// their property (or by "$type" when it names a subclass); entities of the store are looked up.
package jetbrains.gap.resource.pojo

import jetbrains.gap.resource.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.util.SingletonEntity
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KType
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.jvm.jvmErasure
import kotlin.reflect.KProperty

interface POJO : Entity {
    val map: MutableMap<String, Any?>
    fun provide(property: KProperty<*>)
}

/** The fields of a JSON object of a request. */
class MapPOJO(override val map: MutableMap<String, Any?>) : POJO {
    override fun provide(property: KProperty<*>) {}
}

fun <T : Any> adapt(pojo: POJO, clazz: Class<T>): T = clazz.cast(adapt(pojo.map, clazz.kotlin))

@Suppress("UNCHECKED_CAST")
private fun adapt(fields: Map<String, Any?>, declared: KClass<*>): Any {
    val type = (fields["\$type"] as? String)?.let { name ->
        runCatching { Class.forName(declared.java.packageName + "." + name).kotlin }.getOrNull()?.takeIf { it.isSubclassOf(declared) }
    } ?: declared
    if (type.isSubclassOf(DatabaseEntity::class)) return XodusDatabase.find(type.java as Class<DatabaseEntity>, fields)
    val constructor = type.primaryConstructor ?: throw IllegalArgumentException("Cannot make ${type.simpleName} from a request")
    val arguments = constructor.parameters.filter { it.name in fields }
        .associateWith { convert(fields[it.name], it.type) }
    val entity = constructor.callBy(arguments)
    if (entity is SingletonEntity) {
        arguments.keys.forEach { entity.provided.add(it.name!!) }
        val properties = type.memberProperties.associateBy { it.name }
        fields.filterKeys { key -> key != "\$type" && constructor.parameters.none { it.name == key } }.forEach { (name, value) ->
            val property = properties[name] as? KMutableProperty1<Any, Any?> ?: return@forEach
            property.set(entity, convert(value, property.returnType))
        }
    }
    return entity
}

@Suppress("UNCHECKED_CAST")
private fun convert(value: Any?, type: KType): Any? = when {
    value == null -> null
    type.jvmErasure == List::class || type.jvmErasure == Collection::class ->
        (value as List<Any?>).map { convert(it, type.arguments.first().type!!) }
    value is Map<*, *> -> adapt(value as Map<String, Any?>, type.jvmErasure)
    type.jvmErasure == Int::class -> (value as Number).toInt()
    type.jvmErasure == Long::class -> (value as Number).toLong()
    else -> value
}

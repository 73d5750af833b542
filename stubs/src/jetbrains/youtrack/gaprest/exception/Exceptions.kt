// Stand-in for the REST layer's request errors (jetbrains.youtrack.gaprest.exception).
package jetbrains.youtrack.gaprest.exception

import javax.ws.rs.BadRequestException
import javax.ws.rs.NotFoundException
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.gaprest.util.SingletonEntity
import kotlin.reflect.KProperty

class LocalizedNotFoundException(key: String, vararg args: Any?) : NotFoundException(localizer.localizedMsg(key, *args))

/** Fails the request when the entity was sent without that field. */
fun require(entity: SingletonEntity, property: KProperty<*>) {
    if (!entity.provides(property)) throw BadRequestException("Field ${property.name} is required")
}

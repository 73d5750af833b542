/*
 * Describes what a quick fix would add: a value string set directly, plus the bundle entity it
 * targets, converted for REST output.
 */
package jetbrains.youtrack.commands.rest

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.util.toKt
import jetbrains.youtrack.gaprest.util.SingletonEntity

open class QuickFixSummary(@get:JsonIgnore val _bundle: Entity? = null) : SingletonEntity() {
    open var valueToAdd: String? by string()
    /**
     * Null whenever no bundle entity was passed to the constructor.
     */
    open val bundle: DatabaseEntity? by readOnlyDelegate { _bundle?.toKt() }

    override fun isAccessible(): Boolean = true
}

// Stand-in for the REST layer's conversions of store entities (jetbrains.youtrack.gaprest.db.util).
package jetbrains.youtrack.gaprest.db.util

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import jetbrains.gap.resource.Entity as RestEntity

fun Entity.toKt(): DatabaseEntity = DatabaseEntity(toXd<XdEntity>())

/** The entity a request named, found in the store; it was found when the request was read. */
fun RestEntity.find(): RestEntity = this

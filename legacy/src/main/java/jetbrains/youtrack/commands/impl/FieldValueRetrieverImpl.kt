/*
 * Reads the entity held as a command executor factory's field value, unwrapping it from its entity
 * container.
 */
package jetbrains.youtrack.commands.impl

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.commands.ICommandExecutorFactory
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.persistent.EntityContainer

class FieldValueRetrieverImpl : FieldValueRetriever {
    /**
     * Casts the factory without a type check and returns null when no field value is set.
     */
    override fun getFieldValueEntity(currentCommandFactory: ICommandExecutorFactory?): Entity? =
            (currentCommandFactory as IFieldValue<EntityContainer<*>>).fieldValue?.wrappedEntity

}

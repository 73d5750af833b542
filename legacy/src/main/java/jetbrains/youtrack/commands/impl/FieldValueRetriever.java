/*
 * Looks up a field value entity, given a command executor factory.
 */
package jetbrains.youtrack.commands.impl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.commands.ICommandExecutorFactory;

public interface FieldValueRetriever {
  Entity getFieldValueEntity(ICommandExecutorFactory factory);
}

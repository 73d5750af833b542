/*
 * Accepts an object only if it is an ICommandExecutorFactory that can build an executor for this
 * predicate. IBaseFieldValue nodes are first filtered by the primary and suggest checks.
 */
package jetbrains.youtrack.commands.impl;

import jetbrains.charisma.smartui.parser.filterCreator.IBaseFieldValue;
import jetbrains.youtrack.api.commands.ICommandExecutorFactory;
import jetbrains.youtrack.api.commands.ICommandParserPredicate;

public abstract class BaseFieldValuePredicate implements ICommandParserPredicate {

  @Override
  public boolean matches(Object object) {
    if (object instanceof IBaseFieldValue) {
      IBaseFieldValue node = (IBaseFieldValue) object;
      if ((onlyPrimary() && !node.isPrimary()) || ((isSuggest() && !node.shouldSuggest(getCommandType())))) {
        return false;
      }
    }

    // A value node that passes the filters still returns false unless it also implements
    // ICommandExecutorFactory.
    if (object instanceof ICommandExecutorFactory) {
      ICommandExecutorFactory commandFactory = (ICommandExecutorFactory) object;
      return commandFactory.canCreateExecutor(this);
    }
    return false;
  }
}

/*
 * Default base for command executors: it reports no associated field and marks the command as not
 * a tail command.
 */
package jetbrains.youtrack.commands.impl;

import jetbrains.youtrack.api.commands.ICommandExecutor;
import jetbrains.youtrack.api.parser.IField;

public abstract class BaseCommandExecutor implements ICommandExecutor {
  @Override
  public IField getField() {
    return null;
  }

  @Override
  public boolean isTailCommand() {
    return false;
  }
}

/*
 * Field predicate bound to a CommandParser. Its command type, context and command list are read
 * from the parser at call time, so results follow the parser's current state. onlyPrimary is fixed
 * to true and isSuggest to false.
 */
package jetbrains.youtrack.commands.impl;

import jetbrains.youtrack.api.commands.ICommandList;
import jetbrains.youtrack.api.commands.PredefinedCommandType;
import jetbrains.youtrack.api.parser.IContext;

public class FieldPredicate extends BaseFieldPredicate {

  private CommandParser cp;

  public FieldPredicate(CommandParser cp) {
    this.cp = cp;
  }

  public PredefinedCommandType getCommandType() {
    return cp.currentCommandType == null ? null : cp.currentCommandType.getPredefinedCommandType();
  }

  public IContext getContext() {
    return cp.context;
  }

  public boolean onlyPrimary() {
    return true;
  }

  public ICommandList getCommandList() {
    return cp.commandList;
  }

  public boolean isSuggest() {
    return false;
  }

}

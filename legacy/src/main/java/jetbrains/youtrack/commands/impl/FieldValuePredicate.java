/*
 * Field value predicate bound to a CommandParser. Each getter reads the parser's current field,
 * command type, context and command list at call time, so answers change as parsing moves on.
 * onlyPrimary is fixed to true and isSuggest to false.
 */
package jetbrains.youtrack.commands.impl;

import jetbrains.youtrack.api.commands.ICommandList;
import jetbrains.youtrack.api.commands.PredefinedCommandType;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;

public class FieldValuePredicate extends BaseFieldValuePredicate {

  private CommandParser cp;

  public FieldValuePredicate(CommandParser cp) {
    this.cp = cp;
  }

  public IField getField() {
    return cp.currentField;
  }

  public boolean onlyPrimary() {
     return true;
  }

  public boolean isSuggest() {
    return false;
  }

  public PredefinedCommandType getCommandType() {
    // Null until the parser has a current command type.
    return cp.currentCommandType == null ? null : cp.currentCommandType.getPredefinedCommandType();
  }

  public IContext getContext() {
    return cp.context;
  }

  public ICommandList getCommandList() {
    return cp.commandList;
  }
}

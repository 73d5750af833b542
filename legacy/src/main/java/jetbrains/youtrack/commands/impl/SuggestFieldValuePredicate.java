/*
 * A field-value predicate for suggestion mode: it returns the context, command type, field and
 * command list fixed at construction, with isSuggest true and onlyPrimary false.
 */
package jetbrains.youtrack.commands.impl;

import jetbrains.youtrack.api.commands.ICommandList;
import jetbrains.youtrack.api.commands.PredefinedCommandType;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;

import org.jetbrains.annotations.NotNull;

public class SuggestFieldValuePredicate extends BaseFieldValuePredicate {
  private IContext ctx;
  private PredefinedCommandType type;
  private IField field;
  private ICommandList commandList;

  public SuggestFieldValuePredicate(@NotNull IContext ctx, PredefinedCommandType type, IField field, ICommandList commandList) {
    this.ctx = ctx;
    this.type = type;
    this.field = field;
    this.commandList = commandList;
  }

  public boolean onlyPrimary() {
    return false;
  }

  public IField getField() {
    return field;
  }

  public PredefinedCommandType getCommandType() {
    return type;
  }

  public IContext getContext() {
    return ctx;
  }

  public ICommandList getCommandList() {
    return this.commandList;
  }

  @Override
  public boolean isSuggest() {
    return true;
  }
}

/*
 * A field predicate for suggestion mode: it carries the context and command type given at
 * construction, reports isSuggest true and onlyPrimary false, and supplies no command list.
 */
package jetbrains.youtrack.commands.impl;

import jetbrains.youtrack.api.commands.ICommandList;
import jetbrains.youtrack.api.commands.PredefinedCommandType;
import jetbrains.youtrack.api.parser.IContext;

import org.jetbrains.annotations.NotNull;

public class SuggestFieldPredicate extends BaseFieldPredicate {
  private PredefinedCommandType type;
  private IContext context;

  public SuggestFieldPredicate(@NotNull IContext context, PredefinedCommandType type) {
    this.type = type;
    this.context = context;
  }

  public PredefinedCommandType getCommandType() {
    return this.type;
  }

  public IContext getContext() {
    return this.context;
  }

  public boolean onlyPrimary() {
    return false;
  }

  /**
   * Always null here, so callers that read the command list through this predicate must handle
   * null.
   */
  public ICommandList getCommandList() {
    return null;
  }

  @Override
  public boolean isSuggest() {
    return true;
  }
}

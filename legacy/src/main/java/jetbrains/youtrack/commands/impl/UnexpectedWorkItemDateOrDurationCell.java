/*
 * Parser cell for a token that did not fit the command at that point. It keeps the remaining
 * candidate trees and the parser context so it can still offer completions for the token.
 */
package jetbrains.youtrack.commands.impl;

import jetbrains.charisma.timeTracking.TimeTrackingProvider;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.parser.IContext;

import org.jetbrains.annotations.NotNull;

public class UnexpectedWorkItemDateOrDurationCell extends UnexpectedCell {
  private final Iterable<String> trees;
  private final IContext context;

  public UnexpectedWorkItemDateOrDurationCell(final int tokenNum, String title, final Iterable<String> trees, @NotNull IContext context) {
    super(tokenNum, null, null, title);
    this.trees = trees;
    this.context = context;
  }

  SuggestCollector addThisCellSuggestions(SuggestCollector collector, final int pos) {
    // Both bounds of the range are this cell's own index in the command list, so suggestions cover
    // only this cell. The time tracking provider builds the candidate predicate from the stored
    // context.
    int thisCellIndex = command.getCommandList().getCellIndex(this);
    return addSuggestions(collector, pos, this.trees, ((TimeTrackingProvider) ServiceLocator.getBean("timeTrackingProvider")).createWorkTypeFieldValuePredicate(this.context), thisCellIndex, thisCellIndex);
  }
}

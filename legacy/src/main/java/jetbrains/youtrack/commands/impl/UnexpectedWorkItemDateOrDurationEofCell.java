/*
 * End-of-input counterpart of the unexpected work item cell. It records the last token, the end
 * position and the expected-text message, and it offers completions from the stored trees when the
 * command ends early.
 */
package jetbrains.youtrack.commands.impl;

import jetbrains.charisma.timeTracking.TimeTrackingProvider;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.parser.IContext;

import org.jetbrains.annotations.NotNull;

public class UnexpectedWorkItemDateOrDurationEofCell extends UnexpectedEofCell {
  private Iterable<String> trees;
  private final IContext context;

  public UnexpectedWorkItemDateOrDurationEofCell(final int lastToken, final int eof, String whatIsExpected, final Iterable<String> trees, @NotNull IContext context) {
    super(lastToken, eof, null, null, whatIsExpected);
    this.trees = trees;
    this.context = context;
  }

  SuggestCollector addThisCellSuggestions(SuggestCollector collector, final int pos) {
    // Suggestions are limited to this cell's own index. Candidates are filtered by the work type
    // predicate built from the parser context.
    int thisCellIndex = command.getCommandList().getCellIndex(this);
    return addSuggestions(collector, pos, this.trees, ((TimeTrackingProvider) ServiceLocator.getBean("timeTrackingProvider")).createWorkTypeFieldValuePredicate(this.context), thisCellIndex, thisCellIndex);
  }
}

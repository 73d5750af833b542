/*
 * Work item cell for a date or duration value that offers completions from its trees.
 */
package jetbrains.youtrack.commands.impl.cell;

import jetbrains.youtrack.parser.api.PrefixIterableKey;

public class WorkItemDateOrDurationCell extends WorkItemValueCell {
  public WorkItemDateOrDurationCell(int startToken, int endToken, Iterable<PrefixIterableKey<?>> trees) {
    super(startToken, endToken, trees);
  }

  protected SuggestCollector addThisCellSuggestions(SuggestCollector collector, int pos) {
    int thisCellIndex = getCommand().getCommandList().getCellIndex(this);
    // Both bounds of the range are this cell's own index, and the null predicate passes no work
    // type filter for the candidates.
    return addSuggestions(collector, pos, this.getTrees(), null, thisCellIndex, thisCellIndex);
  }
}

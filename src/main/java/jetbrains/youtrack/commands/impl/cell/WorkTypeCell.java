/*
 * Work item value cell for a work type. It adds nothing beyond passing its token range and trees
 * to the parent.
 */
package jetbrains.youtrack.commands.impl.cell;

import jetbrains.youtrack.parser.api.PrefixIterableKey;

public class WorkTypeCell extends WorkItemValueCell {
  public WorkTypeCell(int startToken, int endToken, Iterable<PrefixIterableKey<?>> trees) {
    super(startToken, endToken, trees);
  }
}

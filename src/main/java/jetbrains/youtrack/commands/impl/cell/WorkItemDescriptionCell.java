/*
 * Marks a token range as a work item's free-text description, which offers no completions and is
 * underlined in the field style.
 */
package jetbrains.youtrack.commands.impl.cell;

import jetbrains.youtrack.parser.base.SuggestItem;

public class WorkItemDescriptionCell extends AbstractTokensCell {
  public WorkItemDescriptionCell(int startToken, int endToken) {
    // Both trailing constructor arguments are null, unlike the work item cells that take parse
    // trees.
    super(startToken, endToken, null, null);
  }

  /**
   * Free-text description: no completions are offered, whatever the caret position.
   */
  public Iterable<SuggestItem> getSuggestions(int pos) {
    return SuggestItem.EMPTY;
  }

  public String getDebugDescription() {
    return "description:" + super.getCellText();
  }

  public String getUnderlineStyle() {
    return "field";
  }
}

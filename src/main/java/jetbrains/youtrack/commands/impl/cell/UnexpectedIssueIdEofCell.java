/*
 * An end-of-input error cell where an issue id was expected. It suggests any issue id, with no
 * tokens, a -1 range, both offsets at pos, and an empty prefix.
 */
package jetbrains.youtrack.commands.impl.cell;

import java.util.List;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.parser.base.SuggestItem;

public class UnexpectedIssueIdEofCell extends UnexpectedEofCell {
  public UnexpectedIssueIdEofCell(int lastToken, int eof, List<IField> category, String whatIsExpected) {
    // Passes no command type to the parent; the position comes from lastToken and eof.
    super(lastToken, eof, null, category, whatIsExpected);
  }

  public Iterable<SuggestItem> getSuggestions(int pos) {
    return AnyIssueIdCell.getSuggestions(null, -1, -1, this.getContext(), pos, pos, 0, "");
  }
}

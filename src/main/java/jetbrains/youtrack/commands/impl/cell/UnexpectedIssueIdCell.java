/*
 * An error cell for a token where an issue id was expected. Its suggestions come from
 * AnyIssueIdCell, using this cell's token range, offsets, match length and the text typed from the
 * start token up to pos.
 */
package jetbrains.youtrack.commands.impl.cell;

import java.util.List;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.parser.base.SuggestItem;

public class UnexpectedIssueIdCell extends UnexpectedCell {
  public UnexpectedIssueIdCell(int tokenNum, List<IField> category, String description) {
    // Passes no command type to the parent; only the field category and description are kept.
    super(tokenNum, null, category, description);
  }

  public Iterable<SuggestItem> getSuggestions(int pos) {
    return AnyIssueIdCell.getSuggestions(this.getTokens(), getStartToken(), stopToken, this.getContext(), this.getStartOffset(pos), this.getEndOffset(pos), this.getMatch(pos), this.getText(getStartToken(), pos));
  }
}

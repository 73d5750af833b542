/*
 * An end-of-input error cell where a linked issue id was expected. Its suggestions come from
 * LinkedIssueIdCell with no tokens, a -1 range, both offsets at pos, and an empty prefix, plus the
 * command type's link prototype and direction.
 */
package jetbrains.youtrack.commands.impl;

import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.parser.base.SuggestItem;

public class UnexpectedLinkedIssueIdEofCell extends UnexpectedEofCell {
  public UnexpectedLinkedIssueIdEofCell(int lastToken, int eof, CommandType type, IField category, String whatIsExpected) {
    super(lastToken, eof, type, category, whatIsExpected);
  }

  public Iterable<SuggestItem> getSuggestions(int pos) {
    return LinkedIssueIdCell.getSuggestions(null, -1, -1, this.getContext(), pos, pos, 0, "", this.commandType.getLinkPrototype(), this.commandType.getOutward());
  }
}

package jetbrains.youtrack.commands.impl;

import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.parser.base.SuggestItem;

public class UnexpectedIssueIdCell extends UnexpectedCell {
  public UnexpectedIssueIdCell(int tokenNum, CommandType type, IField category, String description) {
    super(tokenNum, type, category, description);
  }

  public Iterable<SuggestItem> getSuggestions(int pos) {
    // Offers issue id completions, using the already typed tokens of this cell up to pos as the
    // prefix.
    return AnyIssueIdCell.getSuggestions(this.getTokens(), startToken, stopToken, this.getContext(), this.getStartOffset(pos), this.getEndOffset(pos), this.getMatch(pos), this.getText(startToken, pos));
  }
}

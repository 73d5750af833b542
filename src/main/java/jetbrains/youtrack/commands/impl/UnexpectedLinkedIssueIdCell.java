package jetbrains.youtrack.commands.impl;

import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.parser.base.SuggestItem;

public class UnexpectedLinkedIssueIdCell extends UnexpectedCell {
  public UnexpectedLinkedIssueIdCell(int tokenNum, CommandType type, IField category, String description) {
    super(tokenNum, type, category, description);
  }

  public Iterable<SuggestItem> getSuggestions(int pos) {
    // Like an issue id error, but suggestions are limited by the command's link prototype and
    // direction.
    return LinkedIssueIdCell.getSuggestions(this.getTokens(), startToken, stopToken, this.getContext(), this.getStartOffset(pos), this.getEndOffset(pos), this.getMatch(pos), this.getText(startToken, pos), this.commandType.getLinkPrototype(), this.commandType.getOuward());
  }
}

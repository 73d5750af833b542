/*
 * Marks a token where a linked issue id was expected but not found. Its completions come from
 * LinkedIssueIdCell's suggestion sequence, limited by the stored link command's prototype and
 * outward flag, and are wrapped as an Iterable.
 */
package jetbrains.youtrack.commands.impl.cell;

import java.util.List;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.commands.impl.type.LinkCommand;
import kotlin.sequences.SequencesKt;
import jetbrains.youtrack.parser.base.SuggestItem;

public class UnexpectedLinkedIssueIdCell extends UnexpectedCell {
  /**
   * Set once in the constructor and read only by getSuggestions.
   */
  private final LinkCommand linkType;

  public UnexpectedLinkedIssueIdCell(int tokenNum, LinkCommand type, List<IField> category, String description) {
    // The parent gets no command type; the link command is kept separately.
    super(tokenNum, null, category, description);
    this.linkType = type;
  }

  public Iterable<SuggestItem> getSuggestions(int pos) {
    // Like an issue id error, but suggestions are limited by the command's link prototype and
    // direction.
    return SequencesKt.asIterable(LinkedIssueIdCell.Companion.getSuggestions(this.getTokens(), getStartToken(), stopToken, this.getContext(), this.getStartOffset(pos), this.getEndOffset(pos), this.getText(getStartToken(), pos), linkType.getLinkPrototype(), linkType.getOutward()));
  }
}

/*
 * A cell that stands for adding a comment and has no position in the command text. Its start, end
 * and start token are -1, and containsPos is always false. When the context contains drafts it is
 * an error and shows a localized refusal; otherwise it shows the localized add-comment label. It
 * never offers suggestions.
 */
package jetbrains.youtrack.commands.impl.cell;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.parser.base.SuggestItem;

public class CommentCell extends AbstractCell {
  public boolean containsPos(int pos) {
    return false;
  }

  public int getStart() {
    return -1;
  }

  @Override
  public boolean isError() {
    if (getContext().containsDrafts()) {
      return true;
    }
    return false;
  }

  public String getText() {
    if (getContext().containsDrafts()) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommentCell.Can_t_add_comment_to_draft");
    }
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommentCell.Add_Comment");
  }

  public int getEnd() {
    return -1;
  }

  public int getStartToken() {
    return -1;
  }

  public String getDebugDescription() {
    return "comment";
  }

  public Iterable<SuggestItem> getSuggestions(int pos) {
    return SuggestItem.EMPTY;
  }

  public String getUnderlineStyle() {
    return "field";
  }
}

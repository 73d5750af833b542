// Stand-in for the host's completion item (jetbrains.youtrack.parser.base).
package jetbrains.youtrack.parser.base;

import java.util.Collections;

public class SuggestItem {
  public static final Iterable<SuggestItem> EMPTY = Collections.emptyList();

  private String option = "";
  private String description;
  private String prefix;
  private String suffix;
  private String group;
  private int completionStart;
  private int completionEnd;
  private int matchingStart;
  private int matchingEnd;
  private int caretPosition;
  private boolean complete = true;

  public SuggestItem() {
  }

  public SuggestItem(SuggestItem item) {
    option = item.option;
    description = item.description;
    prefix = item.prefix;
    suffix = item.suffix;
    group = item.group;
    completionStart = item.completionStart;
    completionEnd = item.completionEnd;
    matchingStart = item.matchingStart;
    matchingEnd = item.matchingEnd;
    caretPosition = item.caretPosition;
    complete = item.complete;
  }

  public String getOption() { return option; }
  public void setOption(String option) { this.option = option; }
  public String getDescription() { return description; }
  public void setDescription(String description) { this.description = description; }
  public String getPrefix() { return prefix; }
  public void setPrefix(String prefix) { this.prefix = prefix; }
  public String getSuffix() { return suffix; }
  public void setSuffix(String suffix) { this.suffix = suffix; }
  public String getGroup() { return group; }
  public void setGroup(String group) { this.group = group; }
  public int getCompletionStart() { return completionStart; }
  public void setCompletionStart(int completionStart) { this.completionStart = completionStart; }
  public int getCompletionEnd() { return completionEnd; }
  public void setCompletionEnd(int completionEnd) { this.completionEnd = completionEnd; }
  public int getMatchingStart() { return matchingStart; }
  public void setMatchingStart(int matchingStart) { this.matchingStart = matchingStart; }
  public int getMatchingEnd() { return matchingEnd; }
  public void setMatchingEnd(int matchingEnd) { this.matchingEnd = matchingEnd; }
  public int getCaretPosition() { return caretPosition; }
  public void setCaretPosition(int caretPosition) { this.caretPosition = caretPosition; }
  public boolean getComplete() { return complete; }
  public void setComplete(boolean complete) { this.complete = complete; }

  @Override
  public String toString() {
    return option;
  }
}

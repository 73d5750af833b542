// Stand-in for the host's completion suggestion (jetbrains.youtrack.api.parser).
package jetbrains.youtrack.api.parser;

import jetbrains.youtrack.parser.base.SuggestItem;

public class Suggestion extends SuggestItem {
  public static final String RESOLVED_ISSUE_CSS_CLASS = "resolved";

  private SuggestionType type = SuggestionType.CATEGORY_VALUE;
  private String categoryName;
  private String optionCssClass;

  public Suggestion(String option, String description) {
    setOption(option);
    setDescription(description);
  }

  public Suggestion(String option, String description, int completionStart, int completionEnd, SuggestionType type) {
    this(option, description, completionStart, completionEnd, 0, 0, type);
  }

  public Suggestion(String option, String description, int completionStart, int completionEnd, int matchingStart, int matchingEnd, SuggestionType type) {
    this(option, description);
    setCompletionStart(completionStart);
    setCompletionEnd(completionEnd);
    setMatchingStart(matchingStart);
    setMatchingEnd(matchingEnd);
    this.type = type;
  }

  public Suggestion(Suggestion item) {
    super(item);
    type = item.type;
    categoryName = item.categoryName;
    optionCssClass = item.optionCssClass;
  }

  public SuggestionType getType() { return type; }
  public String getCategoryName() { return categoryName; }
  public void setCategoryName(String categoryName) { this.categoryName = categoryName; }
  public String getOptionCssClass() { return optionCssClass; }
  public void setOptionCssClass(String optionCssClass) { this.optionCssClass = optionCssClass; }
}

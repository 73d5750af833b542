/*
 * An error cell covering a token that did not fit what the parser expected at that point. Its text
 * joins the expected description, a localized connector and the covered token text. Its quick
 * fixes come from CommandQuickFixService, based on the text of the covered tokens.
 */
package jetbrains.youtrack.commands.impl;

import java.util.Collection;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.commands.CommandQuickFix;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.parser.api.WordStringUtil;

public class UnexpectedCell extends AbstractTokensCell {
  private String whatIsExpected;

  /**
   * Starts as a one-token range, with start and stop both at tokenNum.
   */
  public UnexpectedCell(int tokenNum, CommandType type, IField field, String description) {
    super(tokenNum, tokenNum, type, field);
    this.whatIsExpected = description;
  }

  public UnexpectedCell(int tokenNum, CommandType type, IField field, String description, CommandType addForType, IField addForField) {
    super(tokenNum, tokenNum, type, field, addForType, addForField);
    this.whatIsExpected = description;
  }

  /**
   * Widens the cell by one token at its end; the quick-fix text then includes that token.
   */
  void getOneMoreToken() {
    this.stopToken++;
  }

  public String getDebugDescription() {
    return "<" + this.getText() + ">";
  }

  public boolean isError() {
    return true;
  }

  /**
   * For example, description "Project" with token text "foo" becomes "Project" plus the localized
   * connector plus "foo". With null or empty token text, only the description is shown.
   */
  public String getText() {
    StringBuilder s = new StringBuilder(this.whatIsExpected);
    String t = super.getText();
    if (t != null && t.length() > 0) {
      s.append(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UnexpectedCell.", new Object[]{})).append(t);
    }
    return s.toString();
  }

  public String getUnderlineStyle() {
    return "error";
  }

  public Collection<CommandQuickFix> getQuickFix() {
    // Joins the tokens from startToken to stopToken into one string, which is passed with the
    // field and the command list's context to the quick-fix service.
    String text = ((WordStringUtil) ServiceLocator.getBean("wordStringUtil")).toString(getTokens(), this.startToken, this.stopToken);
    return ((CommandQuickFixService) ServiceLocator.getBean("commandQuickFixService")).provideQuickFixes(this.field, text, this.command.getCommandList().getContext());
  }
}

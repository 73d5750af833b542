/*
 * Cell over a token range that failed to parse. Its message serves as both the debug description
 * and the text, and it uses the error underline.
 */
package jetbrains.youtrack.commands.impl.cell;

public class ErrorCell extends AbstractTokensCell {
  private String message;

  public ErrorCell(int startToken, int stopToken, String message) {
    super(startToken, stopToken, null, null);
    this.message = message;
  }

  @Override
  public String getDebugDescription() {
    return message;
  }

  @Override
  public String getUnderlineStyle() {
    return "error";
  }

  public String getText() {
    return message;
  }
}

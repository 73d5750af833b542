/*
 * An error cell for input that ended where more was expected. Its token range is the one just
 * after the last token, but its start, end and containsPos all use the eof offset. The cell is
 * therefore a zero-width point at the end of the text.
 */
package jetbrains.youtrack.commands.impl.cell;

import java.util.List;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.commands.impl.type.PredefinedCommand;
import jetbrains.youtrack.parser.api.IWord;

public class UnexpectedEofCell extends AbstractTokensCell {
  protected String whatIsExpected;
  protected int eof;

  public UnexpectedEofCell(int lastToken, int eof, PredefinedCommand type, List<IField> category, String whatIsExpected) {
    // For example, lastToken 3 and eof 12 give token range 4..4, start and end both 12, and
    // containsPos true only for 12.
    super(lastToken + 1, lastToken + 1, type, category);
    this.whatIsExpected = whatIsExpected;
    this.eof = eof;
  }

  public boolean containsPos(int pos) {
    return pos == this.eof;
  }

  public String getUnderlineStyle() {
    return "error";
  }

  /**
   * Delegates to the parent unchanged; subclasses can override it.
   */
  protected IWord findWord(int pos) {
    return super.findWord(pos);
  }

  public String getDebugDescription() {
    return "<" + this.whatIsExpected + ">";
  }

  public boolean isError() {
    return true;
  }

  public int getEnd() {
    return this.eof;
  }

  public int getStart() {
    return this.eof;
  }

  public String getText() {
    return this.whatIsExpected;
  }
}

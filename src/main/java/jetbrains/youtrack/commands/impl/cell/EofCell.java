/*
 * Cell standing at end of input. Its token range begins one past the last token, but start, end
 * and position matching all use the eof character position alone, and it has no underline. The
 * optional command type and field are handed to the parent constructor.
 */
package jetbrains.youtrack.commands.impl.cell;

import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.commands.impl.type.PredefinedCommand;
import jetbrains.youtrack.parser.api.IWord;

public class EofCell extends AbstractTokensCell {

  private int eof;

  public EofCell(int lastToken, int eof, PredefinedCommand alsoAddCommandType, IField alsoAddField) {
    super(lastToken + 1, lastToken + 1, null, null, alsoAddCommandType, alsoAddField);
    this.eof = eof;
  }

  public EofCell(int lastToken, int eof) {
    this(lastToken, eof, null, null);
  }

  @Override
  public boolean containsPos(int pos) {
    // For example, with eof 12 only position 12 matches.
    return pos == eof;
  }

  @Override
  public String getUnderlineStyle() {
    return "";
  }

  @Override
  protected IWord findWord(int pos) {
    return super.findWord(pos);
  }

  @Override
  public String getDebugDescription() {
    return "eof";
  }

  @Override
  public int getEnd() {
    return eof;
  }

  @Override
  public int getStart() {
    return eof;
  }
}

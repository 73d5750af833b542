/*
 * Cell for a field value over a token range, carrying the command type and candidate fields. Its
 * debug text is prefixed "keyword:" and it uses the field underline.
 */
package jetbrains.youtrack.commands.impl.cell;

import java.util.List;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.commands.impl.type.PredefinedCommand;

public class FieldValueCell extends AbstractTokensCell {

  public FieldValueCell(int startToken, int endToken, PredefinedCommand commandType, List<IField> field) {
    super(startToken, endToken, commandType, field);
  }

  @Override
  public String getDebugDescription() {
    return "keyword:" + super.getCellText();
  }

  @Override
  public String getUnderlineStyle() {
    return "field";
  }
}

package jetbrains.youtrack.commands.impl;

import jetbrains.youtrack.api.parser.IField;

/**
 * Cell for a value of a field, underlined with the field style.
 */
public class FieldValueCell extends AbstractTokensCell {

  public FieldValueCell(int startToken, int endToken, CommandType commandType, IField field) {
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

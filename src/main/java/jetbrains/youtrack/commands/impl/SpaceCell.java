package jetbrains.youtrack.commands.impl;

import jetbrains.youtrack.api.parser.IField;

public class SpaceCell extends AbstractTokensCell {
  public SpaceCell(int spaceNum, CommandType type, IField category) {
    // A space covers exactly one token, so its start and stop are both spaceNum.
    super(spaceNum, spaceNum, type, category);
  }

  public SpaceCell(int spaceNum, CommandType type, IField category, CommandType addForCommandType, IField addForField) {
    super(spaceNum, spaceNum, type, category, addForCommandType, addForField);
  }

  public String getDebugDescription() {
    return "space";
  }

  public int getType() {
    return 4;
  }

  public String getUnderlineStyle() {
    // An empty style string means spaces get no error underline.
    return "";
  }
}

/*
 * A cell for one whitespace token, with start and stop on the same index. It reports type code 4
 * and an empty underline style.
 */
package jetbrains.youtrack.commands.impl.cell;

import java.util.List;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.commands.impl.type.PredefinedCommand;

public class SpaceCell extends AbstractTokensCell {
  public SpaceCell(int spaceNum, PredefinedCommand type, List<IField> category) {
    super(spaceNum, spaceNum, type, category);
  }

  public SpaceCell(int spaceNum, PredefinedCommand type, List<IField> category, PredefinedCommand addForCommandType, IField addForField) {
    super(spaceNum, spaceNum, type, category, addForCommandType, addForField);
  }

  public String getDebugDescription() {
    return "space";
  }

  public int getType() {
    return 4;
  }

  /**
   * An empty style string means the space gets no underline.
   */
  public String getUnderlineStyle() {
    return "";
  }
}

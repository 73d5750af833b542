/*
 * Cell for a field keyword over a token range, underlined as a keyword. Its suggestions depend on
 * the command type that precedes it.
 */
package jetbrains.youtrack.commands.impl.cell;

import jetbrains.youtrack.api.commands.PredefinedCommandType;
import java.util.List;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.commands.impl.type.PredefinedCommand;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FieldCell extends AbstractTokensCell {

  public FieldCell(int startToken, int endToken, @Nullable PredefinedCommand commandType, @NotNull List<IField> field) {
    super(startToken, endToken, commandType, field);
  }

  @Override
  public String getDebugDescription() {
    return "category:" + super.getCellText();
  }

  @Override
  protected SuggestCollector addThisCellSuggestions(SuggestCollector collector, int pos) {
    PredefinedCommand commandType = getCommandType();
    // With no command type yet, every kind of suggestion is offered.
    if (commandType == null) return addAllSuggestions(collector, pos);
    // After add or remove, link types, fields and field values are offered.
    if (commandType.getPredefinedCommandType() == PredefinedCommandType.add || commandType.getPredefinedCommandType() == PredefinedCommandType.remove) {
      return addLinkTypesAndFieldsAndFieldValuesSuggestions(commandType, collector, pos);
    }
    // Any other command type throws IllegalStateException.
    throw new IllegalStateException("Field cell after link command type!");
  }

  @Override
  public String getUnderlineStyle() {
    return "keyword";
  }
}

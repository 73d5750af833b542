// Stand-in for the host's value of a command field (jetbrains.youtrack.api.parser).
package jetbrains.youtrack.api.parser;

import jetbrains.youtrack.api.commands.PredefinedCommandType;

public interface IFieldValue<T> {
  T getFieldValue();
  boolean isPrimary();
  boolean shouldSuggest(PredefinedCommandType type);
}

// Stand-in for the host's value of an entity field in a filter tree (jetbrains.charisma.parser.filter).
package jetbrains.charisma.parser.filter;

import jetbrains.youtrack.api.parser.Suggestable;

public interface EntityFieldValue extends Suggestable {
  Object getFieldValue();
}

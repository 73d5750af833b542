// Stand-in for the host's cell styles of the older REST API (jetbrains.charisma.rest).
package jetbrains.charisma.rest;

import jetbrains.charisma.parser.search.RingQueryAssistApiAdapter;
import jetbrains.youtrack.api.commands.ICell;

public class TokenStyleUtil {
  public static String getStyle(ICell cell) {
    return RingQueryAssistApiAdapter.INSTANCE.toQueryAssistStyle(cell.getUnderlineStyle());
  }
}

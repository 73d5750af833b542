// Stand-in for the host's REST messages of the older API (jetbrains.charisma.rest).
package jetbrains.charisma.rest;

import jetbrains.youtrack.core.security.Permission;

public class RestUtil {
  public static String createSecurityErrorMessage(Permission permission) {
    return "You do not have permissions to " + permission.getVisibleName();
  }
}

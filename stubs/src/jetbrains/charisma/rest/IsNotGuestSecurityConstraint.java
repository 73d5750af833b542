// Stand-in for the host's guest check of the older REST API (jetbrains.charisma.rest).
package jetbrains.charisma.rest;

import javax.ws.rs.ForbiddenException;
import jetbrains.youtrack.core.security.SecurityKt;

public class IsNotGuestSecurityConstraint {
  public static void check() {
    if (SecurityKt.getLoggedInUser().isGuest()) {
      throw new ForbiddenException("Guest is not allowed here");
    }
  }
}

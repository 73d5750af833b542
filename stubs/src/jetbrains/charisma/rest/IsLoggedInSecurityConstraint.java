// Stand-in for the host's sign-in check of the older REST API (jetbrains.charisma.rest): a request
// must name its user; without one it is the guest's and fails with 401.
package jetbrains.charisma.rest;

import javax.ws.rs.WebApplicationException;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;

public class IsLoggedInSecurityConstraint {
  public static void check() {
    if (PrincipalManager.INSTANCE.getPrincipal() == null) {
      throw new WebApplicationException("You are not logged in", 401);
    }
  }
}

// Stand-in for the host's principal manager (jetbrains.mps.webr.userManagement.runtime): the user
// of the current thread and a temporary principal that runs work as another user.
package jetbrains.mps.webr.userManagement.runtime;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.core.persistent.user.XdUser;
import kotlinx.dnq.XdEntityKt;

public class PrincipalManager {
  public static final PrincipalManager INSTANCE = new PrincipalManager();
  private final ThreadLocal<XdUser> user = new ThreadLocal<>();
  private final ThreadLocal<XdUser> temporary = new ThreadLocal<>();

  /** Names the user of the current thread, as the sign-in filter of the example host does. */
  public void setUser(XdUser value) {
    user.set(value);
  }

  public XdUser getPrincipal() {
    return temporary.get() != null ? temporary.get() : user.get();
  }

  public void setTemporaryServerPrincipal(XdUser value) {
    temporary.set(value);
  }

  public void setTemporaryServerPrincipal(Entity value) {
    temporary.set(XdEntityKt.<XdUser>toXd(value));
  }

  public void unsetTemporaryServerPrincipal() {
    temporary.remove();
  }
}

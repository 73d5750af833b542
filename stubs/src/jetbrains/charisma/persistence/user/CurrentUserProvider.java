// Stand-in for the host's current user of the older Java API (jetbrains.charisma.persistence.user),
// the bean "currentUser".
package jetbrains.charisma.persistence.user;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.core.security.SecurityKt;

public class CurrentUserProvider {
  public Entity get() {
    return SecurityKt.getLoggedInUser().getEntity();
  }
}

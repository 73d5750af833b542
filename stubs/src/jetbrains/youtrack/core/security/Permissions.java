// Stand-in for the host's permission filter of the older Java API (jetbrains.youtrack.core.security),
// the bean "permissions".
package jetbrains.youtrack.core.security;

import java.util.ArrayList;
import java.util.List;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.core.persistent.issue.XdIssue;
import jetbrains.youtrack.core.persistent.user.XdUser;
import kotlinx.dnq.XdEntityKt;

public class Permissions {
  /** Keeps the issues that the user may read. */
  public Iterable<Entity> apply(Entity user, Iterable<Entity> issues) {
    XdUser xdUser = XdEntityKt.toXd(user);
    List<Entity> result = new ArrayList<>();
    for (Entity issue : issues) {
      XdIssue xdIssue = XdEntityKt.toXd(issue);
      if (SecurityKt.getSecurity().hasPermission(xdUser, Permission.READ_ISSUE, xdIssue.getProject())) {
        result.add(issue);
      }
    }
    return result;
  }
}

// Stand-in for the host's user functions of the older Java API (jetbrains.charisma.persistence.user).
package jetbrains.charisma.persistence.user;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.core.persistent.issue.XdProject;
import jetbrains.youtrack.core.persistent.user.XdUser;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.security.SecurityKt;
import kotlinx.dnq.XdEntityKt;

public class UserImpl {
  public static final UserImpl INSTANCE = new UserImpl();

  public static Entity findUser(String login) {
    XdUser user = XdUser.Companion.findUser(login);
    return user == null ? null : user.getEntity();
  }

  public boolean hasPermission(Permission permission, Entity project, Entity user) {
    return SecurityKt.getSecurity().hasPermission(XdEntityKt.<XdUser>toXd(user), permission, XdEntityKt.<XdProject>toXd(project));
  }

  public boolean hasPermission(Permission permission, Entity user) {
    return SecurityKt.getSecurity().hasPermission(XdEntityKt.<XdUser>toXd(user), permission);
  }
}

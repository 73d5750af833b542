// Stand-in for the host's issue functions of the older Java API (jetbrains.charisma.persistent).
package jetbrains.charisma.persistent;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.core.persistent.issue.XdIssue;
import kotlinx.dnq.XdEntityKt;

public class IssueImpl {
  public static final IssueImpl INSTANCE = new IssueImpl();

  public String getId(Entity issue) {
    return XdEntityKt.<XdIssue>toXd(issue).getIdReadable();
  }

  /** An issue is resolved when one of its field values is a resolved value. */
  public boolean isResolved(Entity issue) {
    for (Entity value : jetbrains.youtrack.host.HostFields.INSTANCE.valuesOf(issue)) {
      if (Boolean.TRUE.equals(value.getProperty("resolved"))) return true;
    }
    return false;
  }
}

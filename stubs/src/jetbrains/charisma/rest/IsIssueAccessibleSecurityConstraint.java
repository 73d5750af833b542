// Stand-in for the host's issue access check of the older REST API (jetbrains.charisma.rest).
package jetbrains.charisma.rest;

import javax.ws.rs.ForbiddenException;
import javax.ws.rs.NotFoundException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.core.persistent.issue.XdIssue;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.persistent.security.IssueSecurityKt;
import kotlinx.dnq.XdEntityKt;

public class IsIssueAccessibleSecurityConstraint {
  public static void check(Entity issue, Operation operation) {
    if (issue == null) {
      throw new NotFoundException("Issue not found");
    }
    if (!IssueSecurityKt.getIssueSecurity().isAccessible(XdEntityKt.<XdIssue>toXd(issue), operation)) {
      throw new ForbiddenException("You have no access to the issue");
    }
  }
}

// Stand-in for the host's issue security of the older Java API (jetbrains.youtrack.api.security),
// the bean "issueSecurityService".
package jetbrains.youtrack.api.security;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.core.persistent.issue.XdIssue;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.persistent.security.IssueSecurityKt;
import kotlinx.dnq.XdEntityKt;

public class IssueSecurityService {
  public boolean isAccessible(Entity issue, Operation operation) {
    return IssueSecurityKt.getIssueSecurity().isAccessible(XdEntityKt.<XdIssue>toXd(issue), operation);
  }
}

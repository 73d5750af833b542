// Stand-in for the host's issue value of the issue id tree (jetbrains.charisma.persistent).
package jetbrains.charisma.persistent;

import jetbrains.charisma.keyword.issue.BaseIssueIdFieldValue;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.commands.PredefinedCommandType;
import jetbrains.youtrack.core.persistent.issue.XdIssue;

public class IssueFieldValue extends BaseIssueIdFieldValue {
  private final XdIssue issue;

  public IssueFieldValue(XdIssue issue) {
    this.issue = issue;
  }

  public Entity getIssueEntity() {
    return issue.getEntity();
  }

  @Override
  public XdIssue getFieldValue() {
    return issue;
  }

  @Override
  public boolean isPrimary() {
    return true;
  }

  @Override
  public boolean shouldSuggest(PredefinedCommandType type) {
    return true;
  }
}

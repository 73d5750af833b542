// Stand-in for the host's value that stands for a whole project in the issue id tree
// (jetbrains.charisma.keyword.issue).
package jetbrains.charisma.keyword.issue;

import jetbrains.youtrack.api.parser.IFieldValue;
import jetbrains.youtrack.core.persistent.issue.XdIssue;
import jetbrains.youtrack.core.persistent.issue.XdProject;

public abstract class ProjectMatcher implements IFieldValue<XdIssue> {
  public abstract XdProject getProject();
}

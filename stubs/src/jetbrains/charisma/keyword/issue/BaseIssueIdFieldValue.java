// Stand-in for the host's issue id value (jetbrains.charisma.keyword.issue).
package jetbrains.charisma.keyword.issue;

import jetbrains.youtrack.api.parser.IFieldValue;
import jetbrains.youtrack.core.persistent.issue.XdIssue;

public abstract class BaseIssueIdFieldValue implements IFieldValue<XdIssue> {
}

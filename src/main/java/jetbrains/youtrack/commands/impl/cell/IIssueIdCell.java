/*
 * Cell type that supplies an XdIssue through getIssue.
 */
package jetbrains.youtrack.commands.impl.cell;

import jetbrains.youtrack.api.commands.ICell;
import jetbrains.youtrack.core.persistent.issue.XdIssue;

public interface IIssueIdCell extends ICell {
  
  public XdIssue getIssue();
}

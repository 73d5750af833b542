// Stand-in for the host's command context (jetbrains.youtrack.api.context): the selected issues,
// their projects and what the user may do with them.
package jetbrains.youtrack.api.context;

import java.util.Set;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.core.persistent.issue.XdIssue;
import jetbrains.youtrack.core.persistent.issue.XdProject;
import kotlin.jvm.functions.Function1;
import kotlinx.dnq.query.XdQuery;

public interface ICommandContext {
  Iterable<XdIssue> getSelectedIssues();
  void setSelectedIssues(Iterable<XdIssue> issues);
  Set<XdProject> getProjects();
  boolean isSelectedIssuesFromSameProject();
  Iterable<Entity> getSelectedProjects();
  boolean allSelectedIssues(Function1<XdIssue, Boolean> predicate);
  boolean allSelectedProjects(Function1<XdProject, Boolean> predicate);
  boolean containsDrafts();
  boolean getCanCommentInSelectedProjects();
  boolean getCanDeleteSelectedIssues();
  boolean getCanReadSelectedIssues();
  boolean getCanLinkSelectedIssues();
  boolean getCanUpdateWatchers();
  XdQuery<XdIssue> getLinkedIssues(Entity linkPrototype, boolean outward);
}

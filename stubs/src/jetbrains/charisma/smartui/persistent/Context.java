// Stand-in for the host's command context (jetbrains.charisma.smartui.persistent): selected issues
// (or projects) and the checks on them, made for a given user or, without one, for the logged-in
// user of the moment.
package jetbrains.charisma.smartui.persistent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.context.ICommandContext;
import jetbrains.youtrack.core.persistent.issue.XdIssue;
import jetbrains.youtrack.core.persistent.issue.XdProject;
import jetbrains.youtrack.core.persistent.user.XdUser;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.security.SecurityKt;
import jetbrains.youtrack.persistent.XdIssueLinkPrototype;
import kotlin.jvm.functions.Function1;
import kotlinx.dnq.XdEntityKt;
import kotlinx.dnq.query.XdQuery;

public class Context implements ICommandContext {
  private final XdUser user;
  private List<XdIssue> issues = new ArrayList<>();
  private Set<XdProject> projects;

  public Context() {
    this(null);
  }

  public Context(XdUser user) {
    this.user = user;
  }

  private XdUser user() {
    return user != null ? user : SecurityKt.getLoggedInUser();
  }

  @Override
  public Iterable<XdIssue> getSelectedIssues() {
    return issues;
  }

  /** Takes issues or their entities. */
  @Override
  @SuppressWarnings({"rawtypes", "unchecked"})
  public void setSelectedIssues(Iterable selected) {
    List<XdIssue> result = new ArrayList<>();
    for (Object issue : (Iterable<Object>) selected) {
      result.add(issue instanceof Entity ? XdEntityKt.<XdIssue>toXd((Entity) issue) : (XdIssue) issue);
    }
    issues = result;
  }

  /** A context of projects alone, as when commands are typed for a folder. */
  public void setProjects(Collection<XdProject> value) {
    projects = new LinkedHashSet<>(value);
  }

  @Override
  public Set<XdProject> getProjects() {
    if (projects != null) {
      return projects;
    }
    Set<XdProject> result = new LinkedHashSet<>();
    for (XdIssue issue : issues) {
      result.add(issue.getProject());
    }
    return result;
  }

  @Override
  public boolean isSelectedIssuesFromSameProject() {
    return getProjects().size() == 1;
  }

  @Override
  public Iterable<Entity> getSelectedProjects() {
    List<Entity> result = new ArrayList<>();
    for (XdProject project : getProjects()) {
      result.add(project.getEntity());
    }
    return result;
  }

  @Override
  public boolean allSelectedIssues(Function1<XdIssue, Boolean> predicate) {
    for (XdIssue issue : issues) {
      if (!predicate.invoke(issue)) return false;
    }
    return true;
  }

  @Override
  public boolean allSelectedProjects(Function1<XdProject, Boolean> predicate) {
    for (XdProject project : getProjects()) {
      if (!predicate.invoke(project)) return false;
    }
    return true;
  }

  @Override
  public boolean containsDrafts() {
    return !allSelectedIssues(issue -> !issue.isDraft());
  }

  private boolean inAllProjects(Permission permission) {
    return allSelectedProjects(project -> SecurityKt.getSecurity().hasPermission(user(), permission, project));
  }

  @Override
  public boolean getCanCommentInSelectedProjects() {
    return inAllProjects(Permission.CREATE_COMMENT);
  }

  @Override
  public boolean getCanDeleteSelectedIssues() {
    return inAllProjects(Permission.DELETE_ISSUE);
  }

  @Override
  public boolean getCanReadSelectedIssues() {
    return inAllProjects(Permission.READ_ISSUE);
  }

  @Override
  public boolean getCanLinkSelectedIssues() {
    return inAllProjects(Permission.LINK_ISSUE);
  }

  @Override
  public boolean getCanUpdateWatchers() {
    return inAllProjects(Permission.UPDATE_ISSUE);
  }

  /** The issues linked to any selected issue by that link type, in that direction. */
  @Override
  public XdQuery<XdIssue> getLinkedIssues(Entity linkPrototype, boolean outward) {
    XdIssueLinkPrototype prototype = XdEntityKt.toXd(linkPrototype);
    return new XdQuery<>(XdIssue.Companion, () -> {
      Set<Entity> linked = new LinkedHashSet<>();
      for (XdIssue issue : issues) {
        for (Entity entity : prototype.getLinkedIssues(issue, outward).getEntityIterable()) {
          linked.add(entity);
        }
      }
      return linked;
    });
  }
}

/*
 * Filters field values by whether the current user may read or create issues where the value
 * applies. Project matchers are checked against their project, and issue field values against
 * their issue's project. Any other value passes. When no project is found, the check falls back to
 * the user's permissions without a project.
 */
package jetbrains.youtrack.commands.impl;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFieldValue;
import jetbrains.charisma.persistent.ProjectMatcher;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.IFieldValue;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.parser.api.IPredicate;

public class HasIssuePermissionPredicate implements IPredicate<IFieldValue> {

  public boolean matches(IFieldValue fieldValue) {
    if (fieldValue instanceof ProjectMatcher) {
      ProjectMatcher projectMatcher = (ProjectMatcher) fieldValue;
      return hasPermissionForProject(projectMatcher.getProject());
    } else if (fieldValue instanceof IssueFieldValue) {
      IssueFieldValue issueFieldValue = (IssueFieldValue) fieldValue;
      Entity issueEntity = issueFieldValue.getIssueEntity();
      // A null issue yields a null project, which sends the check to the project-less branch
      // instead of following the association.
      Entity project = EntityOperations.equals(issueEntity, null) ? null : AssociationSemantics.getToOne(issueEntity, "project");
      return hasPermissionForProject(project);
    }
    // Values of any other kind are not restricted by this predicate.
    return true;
  }
  
  private boolean hasPermissionForProject(Entity project){
    Entity currentUser = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    if (!EntityOperations.equals(project, null)) {
      // Either READ_ISSUE or CREATE_ISSUE in the project is enough, so a user who can only create
      // issues there still passes.
      return ((UserImpl) DnqUtils.getPersistentClassInstance(currentUser, "User")).hasPermission(Permission.READ_ISSUE, project, currentUser) || ((UserImpl) DnqUtils.getPersistentClassInstance(currentUser, "User")).hasPermission(Permission.CREATE_ISSUE, project, currentUser);
    } else {
      return ((UserImpl) DnqUtils.getPersistentClassInstance(currentUser, "User")).hasPermission(Permission.READ_ISSUE, currentUser) || ((UserImpl) DnqUtils.getPersistentClassInstance(currentUser, "User")).hasPermission(Permission.CREATE_ISSUE, currentUser);
    }
  }
}

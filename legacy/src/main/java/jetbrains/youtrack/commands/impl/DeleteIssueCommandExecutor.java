/*
 * Deletes an issue as a command action. An issue that is already removed is skipped silently.
 * Otherwise the current caller's delete access is checked through the issue security service, and
 * only then is the deletion handed to the issue's persistent class.
 */
package jetbrains.youtrack.commands.impl;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.commands.ICommandExecutor;
import jetbrains.youtrack.api.security.IssueSecurityService;
import jetbrains.youtrack.core.security.Operation;

public class DeleteIssueCommandExecutor extends BaseCommandExecutor implements ICommandExecutor{

  public String getDebugDescription() {
    return "Delete issue(s)";
  }

  public String getPresentation() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("DeleteIssueCommandExecutor.Delete_issue_s", new Object[]{});
  }

  public void execute(final Entity issue) {
    // The removed check comes first so that deleting the same issue again returns quietly instead
    // of reaching the permission check and the delete call.
    if (EntityOperations.isRemoved(issue)) {
      return;
    }
    IssueSecurityService securityService = (IssueSecurityService) ServiceLocator.getBean("issueSecurityService");
    // A denial throws SecurityException with a localized message, so no delete call is made.
    if (!securityService.isAccessible(issue, Operation.DELETE)) {
      throw new SecurityException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("DeleteIssueCommandExecutor.You_don_t_have_permissions_to_delete_issue", new Object[]{}));
    }

    IssueImpl issueImpl = (IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue");
    issueImpl.delete(issue);
  }

}

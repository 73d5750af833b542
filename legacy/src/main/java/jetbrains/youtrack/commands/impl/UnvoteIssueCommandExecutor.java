/*
 * Command executor that removes the current user's vote from an issue. Each call to execute first
 * checks that the issue is accessible. It then casts the issue's persistent class instance to the
 * issue implementation and calls unvote with the user from the current user provider.
 * getPresentation returns the localized label shown for the command.
 */
package jetbrains.youtrack.commands.impl;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.commands.ICommandExecutor;
import jetbrains.youtrack.api.security.IssueSecurityService;

public class UnvoteIssueCommandExecutor extends BaseCommandExecutor implements ICommandExecutor {
  public UnvoteIssueCommandExecutor() {
  }

  public String getDebugDescription() {
    return "Unvote issue(s)";
  }

  @Override
  public String getPresentation() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UnvoteIssueCommandExecutor.Unvote_issue_s", new Object[0]);
  }

  public void execute(Entity issue) {
    // An inaccessible issue stops the command with a SecurityException carrying a localized
    // message, and unvote is never called for it.
    if (!((IssueSecurityService) ServiceLocator.getBean("issueSecurityService")).isAccessible(issue)) {
      throw new SecurityException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UnvoteIssueCommandExecutor.You_do_not_have_permission_to_vote_for_issue", new Object[0]));
    } else {
      ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).unvote(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), issue);
    }
  }
}

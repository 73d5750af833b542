/*
 * A persistent class registered under "WF_Commands" that runs a command on one issue as a given
 * user. applyCommand swaps in a temporary server principal, parses through the "commandService"
 * bean, and throws a localized error listing every invalid command. Otherwise it executes the list
 * and removes the principal. It then compares the issue's project with the one read before the run
 * and notifies the workflow project-change listener if the two differ.
 */
package jetbrains.youtrack.commands.facade;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.CompositeLocalizationObject;
import jetbrains.mps.internationalization.runtime.IdentityLocalizationObject;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.commands.CommandService;
import jetbrains.youtrack.api.commands.ICommand;
import jetbrains.youtrack.api.commands.ICommandList;
import jetbrains.youtrack.api.workflow.configuration.IssueProjectChangeListener;

public class WF_CommandsImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "WF_Commands";

  /**
   * Registers this instance under the entity type so constructor() can find it by type;
   * constructor() depends on run having been called.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String _entityType_) {
    return super._constructor(_entityType_);
  }

  private static Entity constructor() {
    return ((WF_CommandsImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static void applyCommand(String command, Entity issue) {
    applyCommand(command, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), issue);
  }

  /**
   * The project is read before anything runs so the later comparison can detect a move made by the
   * command.
   */
  public static void applyCommand(String command, Entity runAs, Entity issue) {
    Entity project = AssociationSemantics.<Entity>getToOne(issue, "project");
    // The principal is set inside the try, so the finally block removes it even if parsing throws
    // or the command list is rejected.
    try {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(runAs);
      Context context = new Context();
      context.setSelectedIssues(QueryOperations.<Entity>singleton(issue));
      ICommandList commandList = ((CommandService) ServiceLocator.getBean("commandService")).parse(command, context);
      if (commandList.hasErrors()) {
        CompositeLocalizationObject errors = new CompositeLocalizationObject();
        IdentityLocalizationObject newLine = new IdentityLocalizationObject("\n");

        // Same message shape as CommandServiceImpl: the whole command first, then one HTML-escaped
        // line per erroneous command, using WF_Commands keys.
        errors.append(new LocalizationObject("WF_Commands.Command_{0}_is_invalid", new Object[]{command}));
        errors.append(newLine);

        for (ICommand cmd : Sequence.fromIterable(commandList.getCommands())) {
          if (cmd.isError()) {
            errors.append(new LocalizationObject("WF_Commands.Unknown_command_{0}", new Object[]{BaseHtmlStringUtil.html(cmd.getText())}));
            errors.append(newLine);
          }
        }
        throw new LocalizedLogicException(errors);

      }
      // Passes false for the flag that CommandUtil.applyCommandToIssue names flushPages.
      commandList.execute(false);
    } finally {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
    }
    // The check runs after the principal is removed, so the listener does not run under the runAs
    // user. It runs only if execution completed, since any exception skips it.
    if (notEqual(project, AssociationSemantics.<Entity>getToOne(issue, "project"))) {
      ((IssueProjectChangeListener) ServiceLocator.getBean("workflowIssueProjectChangeListener")).projectChanged(issue);
    }
  }

  /**
   * Null-safe inequality: two nulls give false, exactly one null gives true, and otherwise the
   * result is the negation of object1.equals(object2).
   */
  private static boolean notEqual(Object object1, Object object2) {
    return (object1 != null ? false == object1.equals(object2) : false != (object2 != null));
  }
}

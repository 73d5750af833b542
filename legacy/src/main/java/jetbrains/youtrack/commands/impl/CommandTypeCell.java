/*
 * Marks the command-type token span of a parsed command (a predefined command or a link role) as
 * an error when the current user or selection cannot carry it out, and supplies the message to
 * show instead of the plain text. isError and getText both first require the applicationMetaData
 * bean, then branch on the command type: link, comment, delete, vote or plusOne, unvote, and
 * finally remove. Permission and draft checks go through getContext(). The delete "alone" rule and
 * the remove "field cannot be empty" rule look at the other commands in the same command list. The
 * remove rule runs through getUnremovableField, which hands the per-project lookup to
 * doGetUnremovableField.
 */
package jetbrains.youtrack.commands.impl;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.commands.ICell;
import jetbrains.youtrack.api.commands.ICommand;
import jetbrains.youtrack.api.commands.ICommandExecutor;
import jetbrains.youtrack.api.commands.ICommandList;
import jetbrains.youtrack.api.commands.PredefinedCommandType;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;

import org.jetbrains.annotations.NotNull;

/**
 * isError and getText test the same permission conditions, and getText shows the first failing one
 * as its message. A condition added to one needs its counterpart in the other.
 */
public class CommandTypeCell extends AbstractTokensCell {
  /**
   * The commandType is handed to the base class, and the checks below read it through the
   * inherited commandType field. isError and getText call its methods unconditionally, which is
   * why it is NotNull.
   */
  public CommandTypeCell(int startToken, int endToken, @NotNull CommandType commandType) {
    super(startToken, endToken, commandType, null);
  }

  @Override
  public String getDebugDescription() {
    // Because getText is used, the debug string carries the error message when a check fails, for
    // example "commandType:" followed by the delete-alone message.
    return "commandType:" + getText();
  }

  @Override
  public String getUnderlineStyle() {
    return "keyword";
  }

  @Override
  SuggestCollector addThisCellSuggestions(SuggestCollector collector, int pos) {
    // The suggestions offered at this cell are all suggestions for the same collector and
    // position, with no filtering.
    return addAllSuggestions(collector, pos);
  }

  @Override
  public boolean isError() {
    // Without the applicationMetaData bean, no checks run: the cell is never an error and getText
    // falls back to plain text.
    if (!ServiceLocator.beanDefined("applicationMetaData")) {
      return false;
    }

    // The link branch comes first; a link type has a null predefined type, so none of the
    // predefined branches below could match it anyway.
    if (commandType.isLink()) {
      return !getContext().isSelectedIssuesAccessible(Operation.LINK);
    } else if (isPredefinedCommand(PredefinedCommandType.comment)) {
      return !getContext().hasPermissionForSelectedIssuesProjects(Permission.CREATE_COMMENT) || getContext().containsDrafts();
    } else if (isDeleteIssueCommandTypeCell() && (getContext().containsDrafts() || isNotAloneDeleteCommand() || !getContext().isSelectedIssuesAccessible(Operation.DELETE))) {
      return true;
    } else if (isPredefinedCommand(PredefinedCommandType.vote) || isPredefinedCommand(PredefinedCommandType.plusOne)) {
      // vote and plusOne share one rule: READ access plus canVote for the current user on every
      // selected issue.
      return !getContext().isSelectedIssuesAccessible(Operation.READ)
              || !getContext().allSelectedIssues(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
        public Boolean invoke(Entity i) {
          return ((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).canVote(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), i);
        }
      });
    } else if (isPredefinedCommand(PredefinedCommandType.unvote)) {
      return !getContext().isSelectedIssuesAccessible(Operation.READ) || !getContext().allSelectedIssues(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
        public Boolean invoke(Entity i) {
          return ((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).canUnvote(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), i);
        }
      });
    } else {
      // Among the remaining types, only remove can be an error, when it would empty a field that
      // may not be empty.
      if (!(EntityOperations.equals(getUnremovableField(), null))) {
        return true;
      }
    }

    // Reached by a delete that passes its checks, by a remove with no unremovable field, and by
    // every other predefined type.
    return false;
  }

  public String getText() {
    if (!ServiceLocator.beanDefined("applicationMetaData")) {
      return super.getText();
    }

    // This is assigned inside the last else-if condition, so the field lookup runs only when no
    // earlier branch matched.
    Entity unremovableField;
    if (commandType.isLink()) {
      if (!getContext().isSelectedIssuesAccessible(Operation.LINK)) {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandTypeCell.You_do_not_have_permissions_to_link_selected_issues");
      }
    } else if (isPredefinedCommand(PredefinedCommandType.vote) || isPredefinedCommand(PredefinedCommandType.plusOne)) {
      // The vote checks run in order: READ access, the user's own reported issue, guest user, and
      // an existing vote. The first failing check supplies the message, and if all pass the text
      // falls through to super.getText().
      if (!getContext().isSelectedIssuesAccessible(Operation.READ)) {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandTypeCell.You_do_not_have_permissions_to_vote_for_issue");
      } else if (!getContext().allSelectedIssues(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
        public Boolean invoke(Entity i) {
          // This is true when the current user is not the reporter, so allSelectedIssues fails as
          // soon as one selected issue was reported by that user.
          return !(EntityOperations.equals(AssociationSemantics.getToOne(i, "reporter"), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()));
        }
      })) {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandTypeCell.You_can_t_vote_for_your_own_issue_s");
      } else if (((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).isGuest(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandTypeCell.Guest_user_is_not_allowed_to_vote");
      } else if (!getContext().allSelectedIssues(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
          public Boolean invoke(Entity i) {
            // The result is negated, so the check fails if the current user already has a vote on
            // any selected issue.
            return !(((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).hasVote(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), i));
          }
        }
      )) {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandTypeCell.You_can_t_vote_for_the_issue_s_you_ve_already_voted_for");
      }
    } else if (isPredefinedCommand(PredefinedCommandType.unvote)) {
      if (!getContext().isSelectedIssuesAccessible(Operation.READ)) {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandTypeCell.You_do_not_have_permission_to_unvote_issue");
      } else if (!getContext().allSelectedIssues(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
        public Boolean invoke(Entity i) {
          // This is the same canUnvote predicate that isError's unvote branch uses, so the error
          // flag and this message agree.
          return ((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).canUnvote(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), i);
        }
      })) {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandTypeCell.You_can_t_unvote_selected_issue_s");
      }
    } else if (isPredefinedCommand(PredefinedCommandType.comment)) {
      if (!getContext().hasPermissionForSelectedIssuesProjects(Permission.CREATE_COMMENT)) {
        return ((Localizer) ServiceLocator.getBean("localizer"))
          .localizedMsg("CommandTypeCell.You_do_not_have_permissions_to_add_comment");
      }
      // Drafts are checked after permission, so a user without comment permission sees the
      // permission message even on a draft.
      if (getContext().containsDrafts()) {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandTypeCell.Can_t_add_comment_to_draft");
      }
    } else if (isDeleteIssueCommandTypeCell()) {
      // Checked as access, then alone, then drafts. isError tests the same three conditions in a
      // different order.
      if (!getContext().isSelectedIssuesAccessible(Operation.DELETE)) {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandTypeCell.You_do_not_have_permissions_to_delete_selected_issues");
      }
      if (isNotAloneDeleteCommand()) {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandTypeCell.Delete_command_should_be_executed_alone");
      }
      if (getContext().containsDrafts()) {
        return ((Localizer) ServiceLocator.getBean("localizer"))
          .localizedMsg("CommandTypeCell.Delete_command_cannot_be_applied_to_draft_issue_Use_Clear_draft_instead");
      }
    } else if (!(EntityOperations.equals((unremovableField = getUnremovableField()), null))) {
      // The first argument is the field's name presentation and the second is the project name,
      // with IssueFolderImpl.getNullName() used when the name is unset.
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandTypeCell.Field_{0}_cannot_be_empty_in_project_{1}",
        ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(unremovableField, "prototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(unremovableField, "prototype")),
        PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(unremovableField, "project"), "name", String.class, IssueFolderImpl.getNullName()));
    }

    // When no check produced a message, the base class's plain token text is shown.
    return super.getText();
  }

  public boolean isDeleteIssueCommandTypeCell() {
    return isPredefinedCommand(PredefinedCommandType.delete);
  }

  private boolean isPredefinedCommand(PredefinedCommandType type) {
    // Link types have a null predefined type, so this is false for them whatever type is passed.
    return commandType.isPredefined() && commandType.getPredefinedCommandType() == type;
  }

  /**
   * Commands are compared by identity. Commands without an executor do not count, so delete may
   * share the list with them.
   */
  private boolean isNotAloneDeleteCommand() {
    ICommandList commandList = getCommand().getCommandList();
    // The command is an error when any other command in the list has an executor. For example, a
    // list of delete plus a field command with an executor gives true, while delete on its own
    // gives false.
    for (ICommand command : Sequence.fromIterable(commandList.getCommands())) {
      if (command != getCommand() && command.getCommandExecutor() != null) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the project custom field that this remove would leave empty although it cannot be
   * empty, or null. Applies only to remove with an executor and a field.
   */
  private Entity getUnremovableField() {
    // Only the predefined remove type can leave a required field empty; every other type returns
    // null here.
    if (!(commandType.isPredefined() && commandType.getPredefinedCommandType() == PredefinedCommandType.remove)) {
      return null;
    }

    ICommandExecutor executor = command.getCommandExecutor();
    // Without an executor or a field there is no field value to remove, so nothing can be left
    // empty.
    if (executor == null || executor.getField() == null) {
      return null;
    }

    Entity pcf;
    if (!(EntityOperations.equals((pcf = doGetUnremovableField(executor)), null))) {
      // A later command on the same field prototype that has an add cell refills the field, so
      // "remove" followed by "add" passes. An add before the remove does not count.
      boolean after = false;
      // The list is walked in order, and "after" turns true once this command is passed. For
      // example, with commands [remove X, add X] on the same prototype the result is null, while
      // [add X, remove X] still returns the field.
      for (ICommand otherCommand : Sequence.fromIterable(command.getCommandList().getCommands())) {
        if (otherCommand == command) {
          after = true;
          continue;
        }
        if (after) {
          ICommandExecutor otherExecutor = otherCommand.getCommandExecutor();
          if (otherExecutor == null || otherExecutor.getField() == null) {
            continue;
          }
          // Commands on a different custom field prototype cannot refill this field and are
          // skipped.
          if (!(EntityOperations.equals(otherExecutor.getField().getCustomFieldPrototype(), executor.getField().getCustomFieldPrototype()))) {
            continue;
          }
          if (Sequence.fromIterable(otherCommand.getCells()).any(new IWhereFilter<ICell>() {
            public boolean accept(ICell it) {
              // A cell qualifies if its command type is the predefined add. A link type's cell
              // yields a null predefined type, which never equals add.
              return it instanceof AbstractTokensCell && ((AbstractTokensCell) it).commandType.getPredefinedCommandType() == PredefinedCommandType.add;
            }
          })) {
            return null;
          }
        }
      }
      // No later add on the same prototype was found, so the field found for the selected projects
      // is reported.
      return pcf;
    }
    return null;
  }

  /**
   * Returns the field from the first selected project, in getSelectedProjects order, whose
   * canBeEmpty is false.
   */
  private Entity doGetUnremovableField(ICommandExecutor executor) {
    // With a null prototype no project lookup happens and the method returns null.
    final Entity prototype = executor.getField().getCustomFieldPrototype();
    if (!(EntityOperations.equals(prototype, null))) {
      // Example: for selected projects P1, whose field may be empty, and then P2, whose field may
      // not, the loop returns P2's project custom field.
      for (Entity project : Sequence.fromIterable(getContext().getSelectedProjects())) {
        Entity pcf = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getProjectCustomField(project, prototype);
        if (!(PrimitiveAssociationSemantics.get(pcf, "canBeEmpty", Boolean.class, null))) {
          return pcf;
        }
      }
    }
    return null;
  }
}

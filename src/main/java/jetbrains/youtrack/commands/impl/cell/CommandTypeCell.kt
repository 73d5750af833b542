/*
 * Checks a predefined command keyword in a parsed command line against the selected issues and
 * projects. When the action is not allowed, the cell is marked as an error and its displayed text
 * becomes a localized reason. The isError and text getters run parallel checks for comment,
 * delete, vote or plusOne, unvote, and any other command type. That last case reports an error
 * only for a remove command whose field cannot be emptied in some selected project. Both getters
 * skip every check when no applicationMetaData bean is available.
 */
package jetbrains.youtrack.commands.impl.cell

import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.commands.impl.type.PredefinedCommand
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.persistent.canUnvote
import jetbrains.youtrack.persistent.canVote
import jetbrains.youtrack.persistent.hasVote
import jetbrains.youtrack.spring.runtime.ServiceLocator

/**
 * Covers a token range parsed as a predefined command and passes that command type to the base
 * cell; context, command and commandType below are inherited from AbstractTokensCell.
 */
class CommandTypeCell(startToken: Int, endToken: Int, commandType: PredefinedCommand) : AbstractTokensCell(startToken, endToken, commandType, null) {

    val isDeleteIssueCommandTypeCell: Boolean
        get() = isPredefinedCommand(PredefinedCommandType.delete)

    /**
     * True when any other command in the same list has an executor, so delete combined with, say,
     * a field change is rejected; false when this cell has no command.
     */
    private val isNotAloneDeleteCommand: Boolean
        get() {
            val c = command ?: return false
            val commands = c.commandList.commands
            for (cmd in commands) {
                // Compares by identity, so only this exact command object is skipped.
                if (cmd !== this.command && cmd.commandExecutor !== null) {
                    return true
                }
            }
            return false
        }

    /**
     * For a remove command, gives the field and the first selected project where it cannot be
     * removed, unless a later command on the same field contains an add keyword cell; null for
     * other types or when command, executor or field is missing.
     */
    private val unremovableField: Pair<IField, XdProject>?
        get() {
            val type = commandType ?: return null
            if (type.predefinedCommandType != PredefinedCommandType.remove) {
                return null
            }
            val cmd = command ?: return null
            val executor = cmd.commandExecutor ?: return null
            val field = executor.field ?: return null
            val unremovableField = doGetUnremovableField(executor) ?: return null
            // Only commands after this one count, so an add placed before the remove does not
            // clear the error.
            var afterCurrent = false
            val list = cmd.commandList.commands
            for (c in list) {
                if (c === cmd) {
                    afterCurrent = true
                    continue
                }
                if (afterCurrent) {
                    val exec = c.commandExecutor
                    if (exec !== null && field == exec.field) {
                        if (c.cells.any {
                                it is AbstractTokensCell &&
                                        it.commandType?.predefinedCommandType == PredefinedCommandType.add
                            }) {
                            return null
                        }
                    }
                }
            }
            return unremovableField
        }

    override val debugDescription: String
        get() = "commandType:" + text

    override val underlineStyle: String
        get() = "keyword"

    override fun addThisCellSuggestions(collector: SuggestCollector, pos: Int): SuggestCollector {
        return addAllSuggestions(collector, pos)
    }

    /**
     * Mirrors the checks in text, but vote and unvote rely on canVote and canUnvote instead of
     * separate reasons.
     */
    override val isError: Boolean get() {
        // Without the applicationMetaData bean, the cell is never an error.
        if (ServiceLocator.getOptionalBean("applicationMetaData") == null) {
            return false
        }
        if (isPredefinedCommand(PredefinedCommandType.comment)) {
            return !context.canCommentInSelectedProjects || context.containsDrafts()
        } else {
            // The delete check runs before the vote branches; a delete cell reaching them matches
            // none and ends in the unremovableField check, whose remove-only filter yields null.
            if (isDeleteIssueCommandTypeCell &&
                (context.containsDrafts() ||
                        isNotAloneDeleteCommand || !context.canDeleteSelectedIssues)
            ) {
                return true
            }
            if (isPredefinedCommand(PredefinedCommandType.vote) || isPredefinedCommand(PredefinedCommandType.plusOne)) {
                return !context.canReadSelectedIssues || !context.allSelectedIssues { i -> i.canVote() }
            } else if (isPredefinedCommand(PredefinedCommandType.unvote)) {
                return !context.canReadSelectedIssues || !context.allSelectedIssues { i -> i.canUnvote() }
            } else {
                // For types other than remove, unremovableField returns null, so this is false.
                return unremovableField != null
            }
        }
    }

    /**
     * Returns the message for the first failing check in the order written, falling back to the
     * base text when all pass or no branch applies.
     */
    override val text: String
        get() {
            if (ServiceLocator.getOptionalBean("applicationMetaData") == null) {
                return super.text
            }
            val currentUser = loggedInUser
            // Reporter, guest and already-voted checks give distinct messages, whereas isError
            // asks only canVote.
            if (isPredefinedCommand(PredefinedCommandType.vote) || isPredefinedCommand(PredefinedCommandType.plusOne)) {
                if (!context.canReadSelectedIssues) {
                    return localizer.localizedMsg("CommandTypeCell.You_do_not_have_permissions_to_vote_for_issue")
                }
                // Fails if any selected issue was reported by the current user.
                if (!context.allSelectedIssues { i -> i.reporter != currentUser }) {
                    return localizer.localizedMsg("CommandTypeCell.You_can_t_vote_for_your_own_issue_s")
                }
                if (loggedInUser.isGuest) {
                    return localizer.localizedMsg("CommandTypeCell.Guest_user_is_not_allowed_to_vote")
                }
                if (!context.allSelectedIssues { i -> !i.hasVote(currentUser) }) {
                    return localizer.localizedMsg("CommandTypeCell.You_can_t_vote_for_the_issue_s_you_ve_already_voted_for")
                }
            } else if (isPredefinedCommand(PredefinedCommandType.unvote)) {
                if (!context.canReadSelectedIssues) {
                    return localizer.localizedMsg("CommandTypeCell.You_do_not_have_permission_to_unvote_issue")
                }
                if (!context.allSelectedIssues { i -> i.canUnvote(currentUser) }) {
                    return localizer.localizedMsg(
                        "CommandTypeCell.You_can_t_unvote_selected_issue_s"
                    )
                }
            } else if (isPredefinedCommand(PredefinedCommandType.comment)) {
                if (!context.canCommentInSelectedProjects) {
                    return localizer.localizedMsg("CommandTypeCell.You_do_not_have_permissions_to_add_comment")
                }
                if (context.containsDrafts()) {
                    return localizer.localizedMsg("CommandTypeCell.Can_t_add_comment_to_draft")
                }
            } else if (isDeleteIssueCommandTypeCell) {
                if (!context.canDeleteSelectedIssues) {
                    return localizer.localizedMsg(
                        "CommandTypeCell.You_do_not_have_permissions_to_delete_selected_issues"
                    )
                }
                if (isNotAloneDeleteCommand) {
                    return localizer.localizedMsg(
                        "CommandTypeCell.Delete_command_should_be_executed_alone"
                    )
                }
                if (context.containsDrafts()) {
                    return localizer.localizedMsg(
                        "CommandTypeCell.Delete_command_cannot_be_applied_to_draft_issue_Use_Clear_draft_instead"
                    )
                }
            } else {
                val unremovable = unremovableField
                // For example, a remove on a field that one selected project forbids emptying
                // names that field's presentation and that project.
                return if (unremovable == null) super.text
                else localizer.localizedMsg(
                    "CommandTypeCell.Field_{0}_cannot_be_empty_in_project_{1}",
                    unremovable.first.presentation,
                    unremovable.second.name
                )
            }
            return super.text
        }

    /**
     * Compares by identity; a null commandType gives false.
     */
    private fun isPredefinedCommand(type: PredefinedCommandType): Boolean {
        return commandType?.predefinedCommandType === type
    }

    private fun doGetUnremovableField(executor: ICommandExecutor): Pair<IField, XdProject>? {
        val field = executor.field ?: return null
        // Takes the first project in context.projects that forbids removing the field; null when
        // every project allows removal.
        val unremovable =
            context.projects.firstOrNull { !field.canRemoveInProject(it) } ?: return null
        return field to unremovable
    }
}

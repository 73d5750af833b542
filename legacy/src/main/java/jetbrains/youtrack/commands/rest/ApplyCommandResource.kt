/*
 * Handles a POST that applies a parsed command to a set of issues and returns the posted object,
 * filled in with the results. The request is adapted into a CommandList, and its query is parsed
 * against a context built from the listed issues. If a comment is given, a comment command with
 * optional visibility limits is appended. Any parse error stops the request before execution. The
 * list then runs, optionally as another user and under a silent-apply marker, and both are undone
 * in finally blocks.
 */
package jetbrains.youtrack.commands.rest

import javax.ws.rs.BadRequestException
import javax.ws.rs.ForbiddenException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

import jetbrains.charisma.main.principalManager
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.charisma.persistent.asIssue
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security
import jetbrains.charisma.persistent.silentApplyEventMarker
import jetbrains.charisma.persistent.security.UserGroup
import jetbrains.charisma.persistent.security.contextOf
import jetbrains.charisma.rest.RestUtil
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.gap.resource.pojo.POJO
import jetbrains.gap.resource.pojo.adapt
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil
import jetbrains.youtrack.api.commands.ICommand
import jetbrains.youtrack.api.commands.commandService
import jetbrains.youtrack.api.rest.RestPublic
import jetbrains.youtrack.commands.impl.AddCommentCommandExecutor
import jetbrains.youtrack.commands.impl.CommentCell
import jetbrains.youtrack.commands.impl.OneCellCommand
import jetbrains.youtrack.commands.impl.RecentCommandsCache
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.exception.LocalizedNotFoundException
import jetbrains.youtrack.gaprest.exception.require

@RestPublic
@Path("commands")
@Produces(MediaType.APPLICATION_JSON)
class ApplyCommandResource : Resource<CommandList> {
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    fun applyCommand(entity: jetbrains.gap.resource.Entity): jetbrains.gap.resource.Entity {

        val command = (entity as POJO).adapt(CommandList::class.java)
        // The same context is read again after execution to collect the selected issues for the
        // response.
        val context = command.contextOf(CommandList::issues)
        command.require(CommandList::query)
        val commandList = commandService.parse(command.query, context)

        var permittedGroups: List<UserGroup>? = null
        var permittedUsers: List<User>? = null

        // A provided visibility object takes precedence, and the single permittedGroup is read
        // only when visibility is absent. Visibility of any other type leaves both lists null.
        if (command.provides(CommandList::visibility)) {
            val visibility = command.visibility
            if (visibility is CommandLimitedVisibility) {
                if (visibility.provides(CommandLimitedVisibility::permittedGroups)) {
                    permittedGroups = visibility.permittedGroups.toList()
                }
                if (visibility.provides(CommandLimitedVisibility::permittedUsers)) {
                    permittedUsers = visibility.permittedUsers.toList()
                }
            }
        } else if (command.provides(CommandList::permittedGroup)) {
            val permittedGroup = command.permittedGroup
            if (permittedGroup != null) {
                permittedGroups = listOf(permittedGroup)
            }
        }

        // Null input lists stay null here rather than becoming empty, so the executor and the
        // recent-commands cache get null when no restriction was sent.
        val permittedGroupEntities = permittedGroups?.map { UserGroup.findSecured(it).entity }
        val permittedUserEntities = permittedUsers?.map { User.find(it).entity }
        // The trimmed value is only used to skip whitespace-only comments; the executor and cache
        // receive the untrimmed command.comment.
        val comment = command.comment?.trim()
        if (!comment.isNullOrEmpty()) {
            // no comment is added when the command deletes issues
            if (!commandList.hasDeleteIssueCommand()) {
                val exec = AddCommentCommandExecutor(command.comment, permittedGroupEntities, permittedUserEntities)
                if (command.provides(CommandList::usesMarkdown)) {
                    exec.setUsesMarkdown(command.usesMarkdown)
                }
                // Appending the comment to the parsed list means it runs in the same execute call
                // and is included in the error check below.
                val commentCommand = OneCellCommand(commandList, CommentCell(), exec)
                commandList.addCommand(commentCommand)
            }
        }

        if (commandList.hasErrors()) {
            // Each error command's text goes through BaseHtmlStringUtil.html and is followed by a
            // newline, and the final trim drops the last one. Errors with texts A and B give the
            // message "A\nB".
            val errorstring = commandList.commands.filter(ICommand::isError).map { c -> BaseHtmlStringUtil.html(c.text) }.fold(StringBuilder(), { acc, elem -> acc.append(elem).append("\n") }).toString().trim()
            throw BadRequestException(errorstring)
        }

        val silentFlag = command.provides(CommandList::silent) && command.silent

        // The marker is added before the try, so the finally block removes it only when it was
        // added.
        if (silentFlag) {
            silentApplyEventMarker.add()
        }
        try {
            if (command.provides(CommandList::runAs)) {
                // Only a logged-in user with ADMIN_UPDATE_APP may run commands as someone else,
                // and this is checked before the target user is looked up.
                if (!security.hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP)) {
                    throw ForbiddenException(RestUtil.createSecurityErrorMessage(Permission.ADMIN_UPDATE_APP))
                }

                val runAsUser = UserImpl.findUser(command.runAs) ?: throw LocalizedNotFoundException("CommandRestService.unknown_user", command.runAs)
                try {
                    // The inner finally clears the temporary principal even if execute, flush or
                    // the cache update throws.
                    principalManager.setTemporaryServerPrincipal(runAsUser)
                    commandList.execute()
                    flush()
                    RecentCommandsCache.get(loggedInUser).commandExecuted(loggedInUser, commandList.text, command.comment, permittedGroupEntities, permittedUserEntities)
                } finally {
                    principalManager.unsetTemporaryServerPrincipal()
                }
            } else {
                commandList.execute()
                flush()
                RecentCommandsCache.get(loggedInUser).commandExecuted(loggedInUser, commandList.text, command.comment, permittedGroupEntities, permittedUserEntities)
            }
        } finally {
            if (silentFlag) {
                silentApplyEventMarker.remove()
            }
        }

        // Return the command with the selected issues
        val issues = context.selectedIssues.map { i -> i.asIssue() }
        // An empty result is an error only when issues were supplied, meaning none of them were
        // accessible. Without supplied issues, an empty list is returned.
        if (issues.isEmpty() && command.provides(CommandList::issues)) {
            throw ForbiddenException("No accessible issues provided")
        }

        // The submitted issues are replaced by the accessible ones from the context before the
        // same object is filled and returned.
        command.issues = issues

        command.fill(commandList, null)

        return command
    }
}

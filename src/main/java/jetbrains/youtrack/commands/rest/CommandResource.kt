/*
 * Serves the "commands" REST endpoints. One returns completion suggestions for a partly typed
 * command, one lists the caller's recent commands, and one parses and runs a command against a set
 * of issues. Each request body is adapted into a CommandList, filled with the parse result and
 * returned as the response. applyCommand runs either as the caller or, when runAs is present and
 * the caller has admin rights, under a temporary principal that is unset in a finally block. Both
 * paths then repeat the same sequence: build the issue context, parse, resolve visibility, maybe
 * append a comment command, reject errors, check the silent permission, execute, flush and record
 * the recent command.
 */
package jetbrains.youtrack.commands.rest

import javax.ws.rs.BadRequestException
import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.Context
import javax.ws.rs.core.UriInfo

import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.asIssue
import jetbrains.charisma.persistent.silentApplyEventMarker
import jetbrains.charisma.persistent.security.UserGroup
import jetbrains.charisma.persistent.security.toIssuesContext
import jetbrains.charisma.persistent.security.toProjectsContext
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.gap.resource.pojo.POJO
import jetbrains.gap.resource.pojo.adapt
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.commandService
import jetbrains.youtrack.api.rest.RestPublic
import jetbrains.youtrack.api.rest.Suggestion
import jetbrains.youtrack.commands.impl.cell.CommentCell
import jetbrains.youtrack.commands.impl.command.OneCellCommand
import jetbrains.youtrack.commands.impl.executor.AddCommentCommandExecutor
import jetbrains.youtrack.commands.recent.recentCommandsCache
import jetbrains.youtrack.core.flush
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.RestInternal
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.exception.LocalizedNotFoundException
import jetbrains.youtrack.gaprest.exception.require
import jetbrains.youtrack.parser.base.SuggestItem

import org.springframework.stereotype.Component

@Component
@Path("commands")
@Produces("application/json")
class CommandResource : Resource<CommandList> {

    companion object {
        /**
         * Name of the query parameter read by getSuggestions. When it is absent the limit is 25. A
         * non-numeric value such as "abc" makes toInt throw NumberFormatException.
         */
        const val MAX_SUGGESTIONS_PARAMETER = "maxSuggestions"
    }

    /**
     * Injected request URI data, read only to get MAX_SUGGESTIONS_PARAMETER from the query string.
     */
    @Context
    private lateinit var uriInfo: UriInfo

    @POST
    @Path("assist")
    @RestInternal
    @Produces("application/json")
    fun getCommandSuggestions(entity: Entity?): Entity {
        if (entity == null) {
            throw IllegalArgumentException("Empty request body is not allowed for POST requests")
        }
        // The cast throws ClassCastException if the body entity is not a POJO.
        val list = adapt(entity as POJO, CommandList::class.java)
        val query = list.query ?: ""

        // The folder context is used only when folders is provided and non-empty. Folders that are
        // not Projects are dropped, so a list holding none gives an empty projects context rather
        // than falling back to the issues context.
        val context = if (list.provides(CommandList::folders) && list.folders.isNotEmpty()) {
            toProjectsContext(list.folders.filterIsInstance<Project>())
        } else {
            toIssuesContext(list.issues)
        }
        // The single parse result feeds both the suggestions and the fill of the response.
        val commandList = commandService.parse(query, context)

        // An omitted caret means position 0. It is written back after fill, so the response shows
        // the caret actually used.
        val caret = if (list.provides(CommandList::caret)) list.caret else 0
        // Service suggestions and recent-command suggestions are merged in getSuggestions before
        // each one is wrapped for the response.
        val suggestions = getSuggestions(commandList, query, caret).map { Suggestion(it) }
        list.fill(commandList, suggestions)
        list.caret = caret
        list.query = query

        return list
    }

    @GET
    @Path("recent")
    @RestInternal
    @Produces("application/json")
    fun getRecentCommands(): List<Entity> {
        // Asks the recent-commands cache with an empty query and caret 0, and wraps each
        // suggestion for the response.
        return recentCommandsCache.getSuggestions(loggedInUser, "", 0).map { RecentCommandSuggestion(it) }
    }

    @POST
    @RestPublic
    @Produces("application/json")
    fun applyCommand(entity: Entity?): Entity {
        if (entity == null) {
            throw IllegalArgumentException("Empty request body is not allowed for POST requests")
        }
        // Captured before any principal switch, so the silent-apply permission check is made
        // against the real caller, not the runAs user.
        val originalUser = loggedInUser

        val commandListEntity = adapt(entity as POJO, CommandList::class.java)

        require(commandListEntity, CommandList::issues)

        if (commandListEntity.issues.isEmpty()) {
            throw BadRequestException("No issues provided")
        }

        if (commandListEntity.provides(CommandList::runAs)) {
            if (!security.hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP)) {
                throw ForbiddenException("You do not have permissions to ${Permission.ADMIN_UPDATE_APP.visibleName}")
            }

            val runAsLogin = commandListEntity.runAs ?: throw LocalizedNotFoundException("CommandRestService.unknown_user", commandListEntity.runAs)
            // An unknown login gets the same not-found error as a null one, with the requested
            // login as the argument.
            val user = XdUser.findUser(runAsLogin) ?: throw LocalizedNotFoundException("CommandRestService.unknown_user", commandListEntity.runAs)

            try {
                // Everything from here to the finally block runs with the resolved user set as the
                // temporary server principal.
                principalManager.setTemporaryServerPrincipal(user)

                // The context is built after the switch. Only its selected issues are kept, and if
                // none remain the request fails with 403 rather than 404.
                val commandContext = toIssuesContext(commandListEntity.issues)

                val issues = commandContext.selectedIssues.map { it.asIssue }

                if (issues.isEmpty()) {
                    throw ForbiddenException("No accessible issues provided")
                }

                // query is checked only after the issue checks, so inaccessible issues are
                // reported before a missing query.
                require(commandListEntity, CommandList::query)
                val commandList = commandService.parse(commandListEntity.query, commandContext)

                // Visibility precedence is as follows. A provided visibility wins, and only
                // CommandLimitedVisibility contributes lists, each only if that list is provided.
                // Otherwise a non-null permittedGroup gives a single-group list. Every other case
                // leaves both lists null.
                val permittedGroupsEntities: List<UserGroup>?
                val permittedUsersEntities: List<User>?

                if (commandListEntity.provides(CommandList::visibility)) {
                    val vis = commandListEntity.visibility

                    if (vis is CommandLimitedVisibility) {
                        permittedGroupsEntities =
                            if (vis.provides(CommandLimitedVisibility::permittedGroups))
                                vis.permittedGroups.toList()
                            else
                                null

                        permittedUsersEntities =
                            if (vis.provides(CommandLimitedVisibility::permittedUsers))
                                vis.permittedUsers.toList()
                            else
                                null
                    } else {
                        permittedGroupsEntities = null
                        permittedUsersEntities = null
                    }
                } else if (commandListEntity.provides(CommandList::permittedGroup) && commandListEntity.permittedGroup != null) {
                    permittedGroupsEntities = listOf(commandListEntity.permittedGroup!!)
                    permittedUsersEntities = null
                } else {
                    permittedGroupsEntities = null
                    permittedUsersEntities = null
                }

                // Request entities are turned into persistent ones. A permitted-users entry that
                // does not resolve to a User throws ClassCastException. Null lists stay null for
                // the comment executor but become empty lists for the recent-commands cache.
                val permittedGroups = permittedGroupsEntities?.map { UserGroup.findSecured(it).xdEntity }
                val permittedUsers = permittedUsersEntities?.map { (it.find() as User).xdEntity }

                val comment = commandListEntity.comment

                // A comment is appended only if it is non-blank after trimming, so "  " is
                // skipped. It is never added next to a delete-issue command. The executor receives
                // the untrimmed text.
                if (!comment?.trim().isNullOrEmpty() && !commandList.hasDeleteIssueCommand()) {
                    val executor = AddCommentCommandExecutor(
                        commandListEntity.comment ?: "",
                        permittedGroups,
                        permittedUsers
                    )
                    // usesMarkdown is passed on only when the client sent it; otherwise the
                    // executor keeps its own default.
                    if (commandListEntity.provides(CommandList::usesMarkdown)) {
                        executor.usesMarkdown = commandListEntity.usesMarkdown
                    }
                    commandList.addCommand(
                        OneCellCommand(
                            commandList, CommentCell(), executor
                        )
                    )
                }

                // The check runs after the comment command is added and before anything executes,
                // so a parse error means no command runs at all.
                if (commandList.hasErrors()) {
                    throw BadCommandException(commandList)
                }

                // Silent mode needs the flag to be both provided and true.
                val notificationsShouldBeSuppressed =
                    commandListEntity.provides(CommandList::silent) && commandListEntity.silent

                if (notificationsShouldBeSuppressed) {
                    // Every project in the context must grant APPLY_COMMANDS_SILENTLY to the
                    // original caller. A single failure rejects the whole request before the
                    // marker is added.
                    commandContext.projects.forEach { project ->
                        if (!security.hasPermission(
                                originalUser,
                                Permission.APPLY_COMMANDS_SILENTLY,
                                project
                            )
                        ) {
                            throw ForbiddenException("You do not have permissions to ${Permission.APPLY_COMMANDS_SILENTLY.visibleName}")
                        }
                    }

                    // The marker is removed in finally, so a failing execute or flush cannot leave
                    // it set for later work.
                    silentApplyEventMarker.add()
                    try {
                        commandList.execute()

                        // Flushed before the command is recorded, so the command is recorded only
                        // if execute and flush return without throwing.
                        flush()

                        recentCommandsCache.commandExecuted(
                            loggedInUser,
                            commandList.text,
                            commandListEntity.comment,
                            permittedGroups ?: emptyList(),
                            permittedUsers ?: emptyList()
                        )
                    } finally {
                        silentApplyEventMarker.remove()
                    }
                } else {
                    commandList.execute()

                    flush()

                    recentCommandsCache.commandExecuted(
                        loggedInUser,
                        commandList.text,
                        commandListEntity.comment,
                        permittedGroups ?: emptyList(),
                        permittedUsers ?: emptyList()
                    )
                }

                // The response lists the accessible issues rather than the requested ones, and is
                // filled without suggestions.
                commandListEntity.issues = issues
                commandListEntity.fill(commandList, null)
            } finally {
                // Runs on every exit from the try, including the ForbiddenException and
                // BadCommandException thrown above, so the temporary principal never outlives the
                // request.
                principalManager.unsetTemporaryServerPrincipal()
            }

        } else {
            // This branch mirrors the runAs path but keeps the caller's own identity. Here
            // originalUser and loggedInUser are read without a principal switch between them, so
            // no finally cleanup is needed.
            val commandContext = toIssuesContext(commandListEntity.issues)

            val issues = commandContext.selectedIssues.map { it.asIssue }

            if (issues.isEmpty()) {
                throw ForbiddenException("No accessible issues provided")
            }

            require(commandListEntity, CommandList::query)
            val commandList = commandService.parse(commandListEntity.query, commandContext)

            val permittedGroupsEntities: List<UserGroup>?
            val permittedUsersEntities: List<User>?

            if (commandListEntity.provides(CommandList::visibility)) {
                val vis = commandListEntity.visibility

                if (vis is CommandLimitedVisibility) {
                    permittedGroupsEntities =
                        if (vis.provides(CommandLimitedVisibility::permittedGroups))
                            vis.permittedGroups.toList()
                        else
                            null

                    permittedUsersEntities =
                        if (vis.provides(CommandLimitedVisibility::permittedUsers))
                            vis.permittedUsers.toList()
                        else
                            null
                } else {
                    permittedGroupsEntities = null
                    permittedUsersEntities = null
                }
            } else if (commandListEntity.provides(CommandList::permittedGroup) && commandListEntity.permittedGroup != null) {
                permittedGroupsEntities = listOf(commandListEntity.permittedGroup!!)
                permittedUsersEntities = null
            } else {
                permittedGroupsEntities = null
                permittedUsersEntities = null
            }

            val permittedGroups = permittedGroupsEntities?.map { UserGroup.findSecured(it).xdEntity }
            val permittedUsers = permittedUsersEntities?.map { (it.find() as User).xdEntity }

            val comment = commandListEntity.comment

            if (!comment?.trim().isNullOrEmpty() && !commandList.hasDeleteIssueCommand()) {
                val executor = AddCommentCommandExecutor(
                    commandListEntity.comment ?: "",
                    permittedGroups,
                    permittedUsers
                )
                if (commandListEntity.provides(CommandList::usesMarkdown)) {
                    executor.usesMarkdown = commandListEntity.usesMarkdown
                }
                commandList.addCommand(
                    OneCellCommand(
                        commandList, CommentCell(), executor
                    )
                )
            }

            if (commandList.hasErrors()) {
                throw BadCommandException(commandList)
            }

            val notificationsShouldBeSuppressed =
                commandListEntity.provides(CommandList::silent) && commandListEntity.silent

            if (notificationsShouldBeSuppressed) {
                // The permission check uses originalUser, the same as the runAs branch, so both
                // paths apply one rule.
                commandContext.projects.forEach { project ->
                    if (!security.hasPermission(originalUser, Permission.APPLY_COMMANDS_SILENTLY, project)) {
                        throw ForbiddenException("You do not have permissions to ${Permission.APPLY_COMMANDS_SILENTLY.visibleName}")
                    }
                }

                // The add/remove pairing must stay in try/finally, as in the runAs branch.
                silentApplyEventMarker.add()
                try {
                    commandList.execute()

                    flush()

                    recentCommandsCache.commandExecuted(
                        loggedInUser,
                        commandList.text,
                        commandListEntity.comment,
                        permittedGroups ?: emptyList(),
                        permittedUsers ?: emptyList()
                    )
                } finally {
                    silentApplyEventMarker.remove()
                }
            } else {
                commandList.execute()

                flush()

                recentCommandsCache.commandExecuted(
                    loggedInUser,
                    commandList.text,
                    commandListEntity.comment,
                    permittedGroups ?: emptyList(),
                    permittedUsers ?: emptyList()
                )
            }

            // The response again reports the accessible issues and omits suggestions.
            commandListEntity.issues = issues
            commandListEntity.fill(commandList, null)
        }

        // Returns the same adapted object that came in, now holding the parse result.
        return commandListEntity
    }

    private fun getSuggestions(commandList: ICommandList, query: String, caret: Int): Collection<SuggestItem> {
        // Only the service suggestions are capped by maxSuggestions. Recent ones are unioned
        // afterwards, so with the cap at 25 and 3 new recent entries the result can hold 28. union
        // keeps first-seen order and drops duplicates.
        return commandService.suggest(commandList, caret, getIntParameter(uriInfo, MAX_SUGGESTIONS_PARAMETER, 25))
                .union(recentCommandsCache.getSuggestions(loggedInUser, query, caret))
    }

    /**
     * Only the first value of a repeated parameter is used, so
     * "maxSuggestions=10&maxSuggestions=5" yields 10.
     */
    private fun getIntParameter(uriInfo: UriInfo, key: String, defaultValue: Int) =
        uriInfo.queryParameters.get(key)?.first()?.toInt() ?: defaultValue
}

/*
 * Serves the "commands" REST endpoints for command completion. A POST to assist parses the
 * client's query against its issues and returns the same list, filled with parse results and
 * suggestions. A GET to recent lists the logged-in user's recent commands. Suggestions come from
 * two sources, the command service and the per-user RecentCommandsCache, and getSuggestions merges
 * them.
 */
package jetbrains.youtrack.commands.rest

import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.Context
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.UriInfo

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.contextOf
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.gap.resource.pojo.POJO
import jetbrains.gap.resource.pojo.adapt
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.commandService
import jetbrains.youtrack.api.rest.RestPublic
import jetbrains.youtrack.api.rest.Suggestion
import jetbrains.youtrack.commands.impl.CachedRecentCommand
import jetbrains.youtrack.commands.impl.RecentCommandsCache
import jetbrains.youtrack.parser.base.SuggestItem
import jetbrains.youtrack.parser.base.SuggestItemSeparator

@Path("commands")
@Produces(MediaType.APPLICATION_JSON)
@RestPublic
class CommandAssistResource : Resource<CommandList> {

    companion object {
        const val MAX_SUGGESTIONS_PARAMETER = "maxSuggestions"
    }

    @Context
    private lateinit var args: UriInfo

    @POST
    @Path("assist")
    @Produces(MediaType.APPLICATION_JSON)
    @RestPublic
    fun getCommandSuggestions(entity: Entity): Entity {
        // The request entity is adapted, filled and returned, so the response echoes the request
        // with parse results, suggestions and caret added.
        val commandList = (entity as POJO).adapt(CommandList::class.java)
        val query = commandList.query ?: ""
        val parsedCommands = commandService.parse(query, commandList.contextOf(CommandList::issues))
        // A caret the client did not send counts as position 0, and it is written back below so
        // the response always carries a caret.
        val caret = when {
            commandList.provides(CommandList::caret) -> commandList.caret
            else -> 0
        }
        val suggestions = getSuggestions(parsedCommands, query, caret)
                .map { Suggestion(it) }

        commandList.fill(parsedCommands, suggestions)
        commandList.caret = caret
        return commandList
    }

    @GET
    @Path("recent")
    @Produces(MediaType.APPLICATION_JSON)
    @RestPublic
    fun getRecentCommands(): List<Entity> {
        // Separator items are dropped and each remaining item is cast to CachedRecentCommand, so
        // any other item type makes the cast throw.
        val recentCommandsCache = RecentCommandsCache.get(loggedInUser)
        val cachedCommands = recentCommandsCache.getSuggests("", 0)
        return cachedCommands
                .filterNot { it is SuggestItemSeparator }
                .map { RecentCommandSuggestion(it as CachedRecentCommand) }
    }

    /**
     * Server suggestions come first, then recent matches; union removes duplicates, and the limit
     * (25 by default) caps only the server list, so 25 server items plus 3 recent ones yield up to
     * 28.
     */
    private fun getSuggestions(commandList: ICommandList, query: String, caret: Int): Collection<SuggestItem> {
        val suggestionLimit = args.getIntParameter(MAX_SUGGESTIONS_PARAMETER, 25)
        val serverSuggests = commandService.suggest(commandList, caret, suggestionLimit)
        val recentCommandsCache = RecentCommandsCache.get(loggedInUser)
        val recentSuggests = recentCommandsCache.getSuggests(query, caret)
                .filterNot { it is SuggestItemSeparator }
        return serverSuggests.union(recentSuggests)
    }

    private fun UriInfo.getIntParameter(key: String, defaultValue: Int) = queryParameters[key]?.first()?.toInt() ?: defaultValue
}

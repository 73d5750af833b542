/*
 * Suggests users for a typed prefix in the context of a set of issues, for logged-in callers only.
 * The issueIds string is decoded by the command service into issues. The relevant-user service
 * then finds matches for the lower-cased prefix, and the first few are returned as login and
 * full-name pairs. These are wrapped in a JaxbSuggest that echoes the prefix and its length.
 */
package jetbrains.youtrack.commands.rest

import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam

import jetbrains.charisma.rest.IsLoggedInSecurityConstraint
import jetbrains.charisma.restInternal.JaxbSuggest
import jetbrains.charisma.service.relevantUserService
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.youtrack.api.commands.commandService
import jetbrains.youtrack.api.parser.Suggestion
import jetbrains.youtrack.persistent.XdIssue

import kotlinx.dnq.toXd

import org.springframework.stereotype.Component

@Component
@Path("/comment/reply/suggest")
@Produces("application/xml;charset=UTF-8", "application/json;charset=UTF-8")
@Transactional
class MentionSuggestResource : Resource {

    @GET
    fun get(@QueryParam("issueIds") issueIds: String,
            @QueryParam("optionsLimit") optionsLimit: Int?,
            @QueryParam("prefix") prefix: String?): JaxbSuggest {
        IsLoggedInSecurityConstraint.check()
        // A missing prefix becomes empty, and the lower-cased form, not the client's text, is what
        // JaxbSuggest echoes back with its length.
        val loweredPrefix = (prefix ?: "").toLowerCase()
        val issues = commandService.decodeIssues(issueIds).map { it.toXd<XdIssue>() }
        // optionsLimit caps the number of suggestions, defaulting to 10.
        return relevantUserService.suggestXdUsers(loweredPrefix, issues).take(optionsLimit ?: 10)
                .map { Suggestion(it.login, it.fullName) }
                .let { JaxbSuggest(loweredPrefix, loweredPrefix.length, it) }
    }
}

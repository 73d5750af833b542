/*
 * Test helpers that start the example host on its demo data and drive its command engine and REST
 * resources as one user. start, or login after it, must run first, because parse builds its
 * command context for the logged-in user. suggest and commandNames read what the engine offers.
 * http serves the resources only while a block runs and gives that block a client that sends JSON
 * requests.
 */
package jetbrains.youtrack.commands

import jetbrains.charisma.keyword.prefixTrees
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.commandService
import jetbrains.youtrack.commands.plugin.commandTreeKey
import jetbrains.youtrack.context.contextFactory
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.host.demoData
import jetbrains.youtrack.host.serve
import jetbrains.youtrack.host.startHost
import jetbrains.youtrack.parser.api.IPrefixTreesData
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/** Starts the example host on the demo data, as its main does, and works as one of its users. */
object TestHost {
    /**
     * The default user is john; a null user leaves the host with no signed-in principal.
     */
    fun start(user: String? = "john") {
        startHost(demoData())
        login(user)
    }

    /**
     * A login that finds no user fails here with a NullPointerException from !! instead of signing
     * in nobody.
     */
    fun login(user: String?) = PrincipalManager.INSTANCE.setUser(user?.let { XdUser.findUser(it)!! })

    fun issue(id: String) = XdIssue.findById(id)!!

    fun parse(query: String, vararg issues: String = arrayOf("DEMO-1")): ICommandList {
        // The context is made for whoever login set last, so the same query can parse differently
        // for another user.
        val context = contextFactory.createCommandContext(loggedInUser)
        context.selectedIssues = issues.map { issue(it) }
        return commandService.parse(query, context)
    }

    /**
     * Parses against one issue, then asks for at most max suggestions at the caret and keeps only
     * each one's option.
     */
    fun suggest(query: String, caret: Int, max: Int = 10, issue: String = "DEMO-1") =
        commandService.suggest(parse(query, issue), caret, max).map { it.option }

    /** The names of the values an issue has in a field. */
    fun values(issue: String, field: String) = issue(issue).entity.getLinks(field).map { (it.getProperty("name") ?: it.getProperty("login")).toString() }

    /**
     * Reads under the registry's read lock. If the iterator cannot move along name, the result is
     * empty; otherwise it holds what getValues(null) gives from there.
     */
    fun commandNames(name: String): List<Any?> = prefixTrees.read { data ->
        (data as IPrefixTreesData).getTree(commandTreeKey).prefixIterator().let { if (it.move(name)) it.getValues(null).toList() else emptyList() }
    } as List<Any?>

    /** Serves the REST resources on a free port while the block runs. */
    fun <T> http(block: Http.() -> T): T {
        val server = serve(jetbrains.youtrack.spring.runtime.ServiceLocator.context!!, 0)
        try {
            // Port 0 lets the server take a free port, which is read back to build the base URL.
            return Http("http://127.0.0.1:${server.address.port}").block()
        } finally {
            // This runs in finally, so a block that throws still stops the server.
            server.stop(0)
        }
    }

    class Http(private val base: String) {
        private val client = HttpClient.newHttpClient()

        fun call(method: String, path: String, user: String? = "john", body: String? = null): HttpResponse<String> {
            val request = HttpRequest.newBuilder(URI.create(base + path))
                .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
                .header("Content-Type", "application/json")
            // Builder methods change the builder itself, so the let's result can be dropped; a
            // null user sends no X-User header.
            user?.let { request.header("X-User", it) }
            return client.send(request.build(), HttpResponse.BodyHandlers.ofString())
        }
    }
}

/*
 * Calls the REST command endpoints over HTTP through TestHost.http and reads the JSON replies with
 * Jackson. The tests cover applying a command with a limited comment, the order in which bad
 * requests are refused, running as another user, the assist endpoint's suggestions, style ranges
 * and quick fixes, and the recent-commands list with its visibility. After each call the test
 * reads the store directly to confirm what was or was not changed.
 */
package jetbrains.youtrack.commands

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.youtrack.commands.TestHost.http
import jetbrains.youtrack.commands.TestHost.values
import jetbrains.youtrack.persistent.XdBundle
import jetbrains.youtrack.persistent.XdIssueComment
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class CommandResourceTest {
    /**
     * Parses a response body into a Jackson tree, using a new ObjectMapper for each call.
     */
    private fun json(text: String): JsonNode = ObjectMapper().readTree(text)

    @BeforeEach
    fun start() = TestHost.start()

    @Test
    fun `apply a command with a limited comment`() = http {
        // Two issues are sent, one by database id and one by readable id. Only DEMO-1 comes back,
        // because SP-1 is not accessible to the default user, as the refusal test below also
        // shows.
        val response = call("POST", "/api/commands", body = """{"query":"Priority Critical","issues":[{"id":"${TestHost.issue("DEMO-1").getXdId()}"},{"idReadable":"SP-1"}],
            "comment":"**done**","usesMarkdown":true,"visibility":{"${'$'}type":"CommandLimitedVisibility","permittedGroups":[{"name":"developers"}]}}""")
        assertEquals(200, response.statusCode())
        val body = json(response.body())
        assertEquals(listOf("DEMO-1"), body["issues"].map { it["idReadable"].asText() })
        // The command description is returned as HTML, with the value wrapped in a bold span.
        assertEquals("Priority: <span class=\"bold\">Critical</span>", body["commands"][0]["description"].asText())
        assertEquals(listOf("Critical"), values("DEMO-1", "Priority"))
        val comment = XdIssueComment.all().toList().single()
        // usesMarkdown is saved on the comment, and the limited visibility becomes its permitted
        // group.
        assertEquals(listOf(true, "developers"), listOf(comment.usesMarkdown, comment.permittedGroup.toList().single().name))
    }

    @Test
    fun `apply refuses what the code refuses, in its order`() = http {
        // Pairs the HTTP status with the error_description of the JSON body, so each check covers
        // both.
        fun status(body: String?, user: String = "john") = call("POST", "/api/commands", user, body).let { it.statusCode() to json(it.body())["error_description"].asText() }
        // The checks follow the refusal order: missing body, missing issues, empty issues, no
        // accessible issue, a runAs caller without permission, an unknown runAs user, parse
        // errors, and finally the silent permission. Each request is valid up to the step it is
        // meant to fail.
        assertEquals(400 to "Empty request body is not allowed for POST requests", status(null))
        assertEquals(400 to "Field issues is required", status("""{"query":"Fixed"}"""))
        assertEquals(400 to "No issues provided", status("""{"query":"Fixed","issues":[]}"""))
        assertEquals(403 to "No accessible issues provided", status("""{"query":"Fixed","issues":[{"idReadable":"SP-1"}]}"""))
        assertEquals(403 to "You do not have permissions to Update Application", status("""{"query":"Fixed","issues":[{"idReadable":"DEMO-1"}],"runAs":"jane"}"""))
        assertEquals(404 to "Unknown user nobody", status("""{"query":"Fixed","issues":[{"idReadable":"DEMO-1"}],"runAs":"nobody"}""", "admin"))
        // Only the failing parts are listed, joined by a newline. The unknown text is
        // HTML-escaped, so < and > come back as &lt; and &gt;.
        assertEquals(400 to "Value of State expected: Fxd \nUnknown command: bl&lt;a&gt;h", status("""{"query":"State Fxd Priority Critical bl<a>h","issues":[{"idReadable":"DEMO-1"}]}"""))
        assertEquals(403 to "You do not have permissions to Apply Commands Silently", status("""{"query":"Fixed","issues":[{"idReadable":"DEMO-1"}],"silent":true}"""))
        // None of the refused requests changed DEMO-1.
        assertEquals(listOf("Normal"), values("DEMO-1", "Priority"))
        assertEquals(listOf("Open"), values("DEMO-1", "State"))
    }

    @Test
    fun `run as another user`() = http {
        // An admin caller runs the command as another user. "for me" then resolves to the runAs
        // user, not to the caller.
        val response = call("POST", "/api/commands", "admin", """{"query":"for me","issues":[{"idReadable":"DEMO-2"}],"runAs":"jane","silent":true}""")
        assertEquals(200, response.statusCode())
        assertEquals(listOf("jane"), values("DEMO-2", "Assignee"))
    }

    @Test
    fun `assist gives the parser's suggestions, then matching recent commands`() = http {
        // Applying a command first adds it to the recent list, which assist appends to its
        // suggestions.
        call("POST", "/api/commands", body = """{"query":"State In Progress","issues":[{"idReadable":"DEMO-1"}]}""")
        val body = json(call("POST", "/api/commands/assist?maxSuggestions=5", body = """{"query":"Sta","caret":3,"issues":[{"idReadable":"DEMO-1"}]}""").body())
        // The parser's suggestions come first, then the recent commands that match the typed
        // prefix.
        assertEquals(listOf("State", "star", "State In Progress"), body["suggestions"].map { it["option"].asText() })
        // The caret echoes the request. The first style range covers all three typed characters as
        // an error.
        assertEquals(listOf(3, 0, 3, "error"), listOf(body["caret"].asInt(), body["styleRanges"][0]["start"].asInt(), body["styleRanges"][0]["length"].asInt(),
            body["styleRanges"][0]["style"].asText()))
        // With no issues sent, folders set the project used for suggestions.
        val folders = json(call("POST", "/api/commands/assist", body = """{"query":"State F","caret":7,"folders":[{"${'$'}type":"Project","shortName":"DEMO"}]}""").body())
        assertEquals(listOf("Fixed"), folders["suggestions"].map { it["option"].asText() })
        // A body with no query and no caret is answered as an empty query at caret 0.
        val empty = json(call("POST", "/api/commands/assist", body = """{"issues":[{"idReadable":"DEMO-1"}]}""").body())
        assertEquals(listOf("", 0), listOf(empty["query"].asText(), empty["caret"].asInt()))
    }

    @Test
    fun `recent commands are listed newest first with their visibility`() = http {
        call("POST", "/api/commands", body = """{"query":"  State Fixed ","issues":[{"idReadable":"DEMO-1"}]}""")
        // The pause gives the second command a later time, so the newest-first order is
        // deterministic.
        Thread.sleep(2)
        call("POST", "/api/commands", body = """{"query":"tag urgent","issues":[{"idReadable":"DEMO-1"}],"comment":"c","visibility":{"${'$'}type":"CommandLimitedVisibility","permittedUsers":[{"login":"jane"}]}}""")
        val recent = json(call("GET", "/api/commands/recent").body())
        // The first query was sent with surrounding spaces and is listed trimmed.
        assertEquals(listOf("tag urgent", "State Fixed"), recent.map { it["option"].asText() })
        assertEquals(listOf("CommandLimitedVisibility", "jane", "c"), listOf(recent[0]["visibility"]["\$type"].asText(),
            recent[0]["visibility"]["permittedUsers"][0]["login"].asText(), recent[0]["comment"].asText()))
        assertEquals("CommandUnlimitedVisibility", recent[1]["visibility"]["\$type"].asText())
        // The other user gets an empty list, even though one of the caller's commands has a
        // comment visible to them.
        assertEquals(0, json(call("GET", "/api/commands/recent", "jane").body()).size())
    }

    @Test
    fun `an unknown value of a field that takes new values gets a quick fix`() = http {
        // Subsystem gets an Add value quick fix that names the new value and its bundle. The same
        // unknown value for State gets no fix.
        val body = json(call("POST", "/api/commands/assist", body = """{"query":"Subsystem NewOne","caret":0,"issues":[{"idReadable":"DEMO-1"}]}""").body())
        val fix = body["commands"][0]["quickFixes"][0]
        val bundle = XdBundle.all().toList().first { it.name == "Subsystem" }
        assertEquals(listOf("Add value", "NewOne", bundle.getXdId()), listOf(fix["buttonMessage"].asText(), fix["summary"]["valueToAdd"].asText(),
            fix["summary"]["bundle"]["id"].asText()))
        assertTrue(json(call("POST", "/api/commands/assist", body = """{"query":"State NewOne","caret":0,"issues":[{"idReadable":"DEMO-1"}]}""").body())
            ["commands"][0]["quickFixes"].isEmpty)
    }
}

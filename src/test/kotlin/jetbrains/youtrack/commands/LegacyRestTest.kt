/*
 * Calls the legacy REST routes through TestHost.http and checks status codes, response bodies and
 * the resulting store state. call takes a method, a path, an optional user and an optional body,
 * and the JSON replies are read with Jackson. The permission and user checks exercised by runAs
 * are those of CommandRestUtil.applyCommandRunAs.
 */
package jetbrains.youtrack.commands

import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.youtrack.commands.TestHost.http
import jetbrains.youtrack.commands.TestHost.issue
import jetbrains.youtrack.commands.TestHost.values
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class LegacyRestTest {
    @BeforeEach
    fun start() = TestHost.start()

    @Test
    fun `execute a command on an issue, by both routes`() = http {
        // Both route forms apply a command. With admin and runAs=jane, "for me" assigns jane,
        // because the command runs as her.
        val response = call("POST", "/rest/issue/execute/DEMO-1?command=State%20Fixed&comment=x&group=developers")
        assertEquals(200 to "Command applied: State Fixed", response.statusCode() to response.body())
        assertEquals(listOf("Fixed"), values("DEMO-1", "State"))
        assertEquals(200, call("POST", "/rest/issue/DEMO-2/execute?command=for%20me&runAs=jane", "admin").statusCode())
        assertEquals(listOf("jane"), values("DEMO-2", "Assignee"))
    }

    @Test
    fun `refusals and command errors`() = http {
        // A null user gets 401, guest gets 403, and so does the default user on SP-1. runAs
        // without ADMIN_UPDATE_APP is refused with 403 before the user is looked up, while an
        // unknown runAs user fails assertExist with 404.
        assertEquals(401, call("POST", "/rest/issue/execute/DEMO-1?command=Fixed", null).statusCode())
        assertEquals(403, call("POST", "/rest/issue/execute/DEMO-1?command=Fixed", "guest").statusCode())
        assertEquals(403, call("POST", "/rest/issue/execute/SP-1?command=Fixed").statusCode())
        assertEquals(403, call("POST", "/rest/issue/DEMO-1/execute?command=Fixed&runAs=jane").statusCode())
        assertEquals(404, call("POST", "/rest/issue/DEMO-1/execute?command=Fixed&runAs=nobody", "admin").statusCode())
        // A parse error gives 400 with the message in error_description. The line breaks of the
        // exception message are absent there.
        val error = call("POST", "/rest/issue/execute/DEMO-1?command=State%20Fxd")
        assertEquals(400 to "Command State Fxd is invalid:Unknown command: Value of State expected: Fxd",
            error.statusCode() to ObjectMapper().readTree(error.body())["error_description"].asText())
    }

    @Test
    fun `intellisense gives suggestions, recent commands and styles`() = http {
        // The POST runs "State In Progress" first, so it is stored as a recent command. Caret 6
        // sits just after "State ", and optionsLimit=2 leaves two value options.
        call("POST", "/api/commands", body = """{"query":"State In Progress","issues":[{"idReadable":"DEMO-1"}]}""")
        val body = ObjectMapper().readTree(call("GET", "/rest/issue/DEMO-1/execute/intellisense?command=State%20&caret=6&optionsLimit=2").body())
        assertEquals(listOf("Open", "In Progress"), body["suggest"].map { it["option"].asText() })
        assertEquals(listOf("State In Progress"), body["recentCommands"].map { it["option"].asText() })
        assertEquals(listOf("field_name", "error"), body["highlight"].map { it["style"].asText() })
    }

    @Test
    fun `mentions suggest the users of the issues`() = http {
        // issueIds are base-64 deltas split on '-': "0-1" decodes to 0, then 0 + 1 = 1, and the
        // first line checks that these are DEMO-1 and DEMO-2. The prefix comes back lowercased as
        // "j", with caret 1 at its end.
        assertEquals(listOf(0L, 1L), listOf("DEMO-1", "DEMO-2").map { issue(it).entity.id.localId })
        val body = ObjectMapper().readTree(call("GET", "/rest/comment/reply/suggest?issueIds=0-1&prefix=J").body())
        assertEquals(listOf("john", "jane"), body["suggestions"].map { it["option"].asText() })
        assertEquals(listOf("j", 1), listOf(body["prefix"].asText(), body["caret"].asInt()))
        val limited = ObjectMapper().readTree(call("GET", "/rest/comment/reply/suggest?issueIds=0-1&prefix=J&optionsLimit=1").body())
        assertEquals(listOf("john"), limited["suggestions"].map { it["option"].asText() })
        // "1" decodes to local id 1 alone. With no user, the call is refused with 401.
        assertEquals(401, call("GET", "/rest/comment/reply/suggest?issueIds=1", null).statusCode())
    }
}

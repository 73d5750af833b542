/*
 * Runs commands through the command service against the TestHost store. It then checks the
 * resulting field values, links, votes, work items, comments and notifications. Each helper
 * resolves readable issue ids on every call, so assertions read the state as it is after the
 * command. Failures surface as LocalizedLogicException, and the tests match its message word for
 * word, line breaks included. One test also checks that a rejected command leaves a field as it
 * was.
 */
package jetbrains.youtrack.commands

import jetbrains.youtrack.api.commands.commandService
import jetbrains.youtrack.api.workflow.configuration.DocumentProjectChangeListeners
import jetbrains.youtrack.commands.TestHost.issue
import jetbrains.youtrack.commands.TestHost.login
import jetbrains.youtrack.commands.TestHost.values
import jetbrains.youtrack.commands.impl.CommandServiceImpl
import jetbrains.youtrack.commands.plugin.applyCommand
import jetbrains.youtrack.core.l10n.LocalizedLogicException
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.host.Notifications
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.persistent.XdIssueWorkItem
import jetbrains.youtrack.persistent.hasVote
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CommandExecutionTest {
    /**
     * The custom getter runs on each access, so it always returns the service bean of the current
     * context. The cast exposes CommandServiceImpl members such as createCommandFromIssue and the
     * overload taking an entity and a group name.
     */
    private val service get() = commandService as CommandServiceImpl
    /**
     * Evaluated on each access, so it lists everything recorded since the context started. The !!
     * throws if no Spring context is set.
     */
    private val notifications get() = ServiceLocator.context!!.getBean(Notifications::class.java).sent

    @BeforeEach
    fun start() = TestHost.start()

    /**
     * The defaults are no comment, no visibility group and notifications on. Arguments are passed
     * to execute in the order issue, command, comment, group, silent.
     */
    private fun execute(id: String, command: String, comment: String? = null, group: XdUserGroup? = null, silent: Boolean = false) =
        service.execute(issue(id), command, comment, group, silent)

    /**
     * Looks the link type up by its name, such as Relates, not by its verb. first throws if no
     * prototype has that name. The true flag is passed to getLinkedIssues as it stands.
     */
    private fun linked(id: String, name: String) =
        XdIssueLinkPrototype.all().toList().first { it.name == name }.getLinkedIssues(issue(id), true).toList().map { it.idReadable }

    @Test
    fun `a command changes the issue in the store`() {
        // One command string chains a field value, a tag and a link, and all three must land from
        // a single call. distinct() collapses repeated notification entries, which are attributed
        // to john, the user the commands run as.
        execute("DEMO-1", "Priority Critical tag new-tag relates to DEMO-2")
        assertEquals(listOf("Critical"), values("DEMO-1", "Priority"))
        assertEquals(listOf("new-tag"), values("DEMO-1", "tags"))
        assertEquals(listOf("DEMO-2"), linked("DEMO-1", "Relates").filter { it == "DEMO-2" })
        assertEquals(listOf("DEMO-1 changed by john"), notifications.filter { it.startsWith("DEMO-1") }.distinct())
    }

    @Test
    fun `values of many, links, stars and work items`() {
        // remove drops one value of a multi-value field while add keeps 2.0. "for me" resolves to
        // john. "star jane" adds the Star tag after the existing urgent tag.
        execute("DEMO-3", "add Fix versions 2.0 remove Fix versions 1.0 for me star jane")
        assertEquals(listOf("2.0"), values("DEMO-3", "Fix versions"))
        assertEquals(listOf("john"), values("DEMO-3", "Assignee"))
        assertEquals(listOf("urgent", "Star"), values("DEMO-3", "tags"))
        // "work Testing 2h fixed tests" gives type Testing and a 2h period stored as 120 minutes,
        // and the trailing words become the description. single() also proves that no other work
        // item exists.
        execute("DEMO-2", "remove relates to DEMO-1 subtask of DEMO-3 work Testing 2h fixed tests")
        assertEquals(emptyList<String>(), linked("DEMO-2", "Relates"))
        assertEquals(listOf("DEMO-3"), linked("DEMO-2", "Subtask"))
        val work = XdIssueWorkItem.all().toList().single()
        assertEquals(listOf(120L, "fixed tests", "Testing"), listOf(work.duration, work.description, work.type?.name))
    }

    @Test
    fun `comments carry the visibility of the group`() {
        // A blank command with a comment still stores the comment. The group passed in becomes its
        // only permitted group.
        execute("DEMO-1", " ", comment = "looks fine", group = XdUserGroup.findByName("developers"))
        val comment = XdIssueComment.all().toList().single()
        assertEquals("looks fine", comment.text)
        assertEquals(listOf("developers"), comment.permittedGroup.toList().map { it.name })
    }

    @Test
    fun `votes, and the vote rules`() {
        // vote and unvote toggle john's vote on DEMO-2. A vote on DEMO-1 is refused with
        // LocalizedLogicException instead.
        execute("DEMO-2", "vote")
        assertTrue(issue("DEMO-2").hasVote(XdUser.findUser("john")!!))
        execute("DEMO-2", "unvote")
        assertFalse(issue("DEMO-2").hasVote(XdUser.findUser("john")!!))
        assertThrows<LocalizedLogicException> { execute("DEMO-1", "vote") }
    }

    @Test
    fun `delete runs alone and needs its permission`() {
        // The default user may not delete. After login("admin"), the same command removes the
        // issue and findById returns null.
        assertThrows<LocalizedLogicException> { execute("DEMO-2", "delete") }
        login("admin")
        execute("DEMO-2", "delete")
        assertEquals(null, XdIssue.findById("DEMO-2"))
    }

    @Test
    fun `an invalid command names each bad part and changes nothing`() {
        // The whole command is rejected: Priority Critical is valid but is not applied, since
        // Priority stays Normal. The message quotes the full command, then each error part on its
        // own line.
        val error = assertThrows<LocalizedLogicException> { execute("DEMO-1", "Priority Critical State Fxd blah") }
        assertEquals("Command Priority Critical State Fxd blah is invalid:\nUnknown command: Value of State expected: Fxd blah\n", error.message)
        assertEquals(listOf("Normal"), values("DEMO-1", "Priority"))
        // Markup typed into the command comes back HTML-escaped in the message.
        val markup = assertThrows<LocalizedLogicException> { execute("DEMO-1", "State <b>") }
        assertEquals("Command State &lt;b&gt; is invalid:\nUnknown command: Value of State expected: &lt;b&gt;\n", markup.message)
    }

    @Test
    fun `a silent command sends no notifications`() {
        // silent = true still changes State, but the notification list stays empty.
        execute("DEMO-1", "State Fixed", silent = true)
        assertEquals(listOf("Fixed"), values("DEMO-1", "State"))
        assertEquals(emptyList<String>(), notifications)
    }

    @Test
    fun `the group-name form applies to a store entity`() {
        // This overload takes a raw store entity and a group name string. "developers" resolves to
        // that group for the comment's visibility, while an unknown name such as "nobody" throws
        // IllegalArgumentException.
        service.execute(issue("DEMO-1").entity, "State Fixed", "done", "developers", false)
        assertEquals(listOf("Fixed"), values("DEMO-1", "State"))
        assertEquals(listOf("developers"), XdIssueComment.all().toList().single().permittedGroup.toList().map { it.name })
        assertThrows<IllegalArgumentException> { service.execute(issue("DEMO-1").entity, "State Open", null, "nobody", false) }
    }

    @Test
    fun `workflows apply commands as a user and hear of project changes`() {
        // Collects the readable ids that project change listeners receive, so a moved issue shows
        // up under its new id.
        val moved = mutableListOf<String>()
        ServiceLocator.context!!.getBean(DocumentProjectChangeListeners::class.java).listeners.add { moved.add(it.idReadable) }
        issue("DEMO-1").applyCommand("State Fixed")
        assertEquals(listOf("Fixed"), values("DEMO-1", "State"))
        // Run as admin, "project SP" moves DEMO-1, which becomes SP-2. Once there, "State Fixed"
        // is reported as an unknown command, and markup in a workflow command is escaped in the
        // message too.
        issue("DEMO-1").applyCommand("project SP", XdUser.findUser("admin")!!)
        assertEquals(listOf("SP-2"), moved)
        val error = assertThrows<LocalizedLogicException> { issue("SP-2").applyCommand("State Fixed") }
        assertEquals("Command State Fixed is invalid:\nUnknown command: Unknown command: State Fixed\n", error.message)
        assertTrue(assertThrows<LocalizedLogicException> { issue("DEMO-2").applyCommand("<b>") }.message!!.startsWith("Command &lt;b&gt; is invalid"))
    }

    @Test
    fun `an issue becomes the commands that recreate it`() {
        execute("DEMO-3", "visible to developers")
        // createCommandFromIssue turns an issue back into command strings. DEMO-2 yields its link
        // to DEMO-1, and DEMO-3 yields visibility first, then State, Priority, Fix versions and
        // tags, in exactly that order.
        assertEquals(listOf("relates to DEMO-1"), service.createCommandFromIssue(issue("DEMO-2")).filter { it.startsWith("relates") })
        assertEquals(listOf("visible to developers", "State Open", "Priority Critical", "Fix versions 1.0", "tag urgent"),
            service.createCommandFromIssue(issue("DEMO-3")).toList())
    }
}

/*
 * Parses and suggests commands through TestHost.parse and TestHost.suggest without executing them.
 * The resulting list is then checked: executor descriptions for valid parts, error texts for
 * invalid ones, the issue id cells, and the suggestion texts at a caret. executors skips commands
 * that have no executor and errors keeps only those marked isError, so each assertion sees one
 * kind of result.
 */
package jetbrains.youtrack.commands

import jetbrains.youtrack.commands.TestHost.login
import jetbrains.youtrack.commands.TestHost.parse
import jetbrains.youtrack.commands.TestHost.suggest
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.commands.impl.cell.IIssueIdCell
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CommandParserTest {
    @BeforeEach
    fun start() = TestHost.start()

    private fun ICommandList.executors() = commands.mapNotNull { it.commandExecutor?.debugDescription }
    private fun ICommandList.errors() = commands.filter { it.isError }.map { it.text }

    @Test
    fun `a chain of commands parses into one command each`() {
        // Each field, user and tag in the chain becomes its own command, described as "name:
        // value" in input order.
        val list = parse("State Fixed assignee john tag urgent")
        assertFalse(list.hasErrors())
        assertEquals(listOf("State: Fixed", "Assignee: john", "tag: urgent"), list.executors())
    }

    @Test
    fun `fields and values are found by name, alone and after a colon`() {
        // A bare value such as Fixed finds its field by itself, and "for me" maps to Assignee.
        // untag and unstar read as removals.
        assertEquals(listOf("State: Fixed"), parse("State: Fixed").executors())
        assertEquals(listOf("State: Fixed"), parse("Fixed").executors())
        assertEquals(listOf("Assignee: me"), parse("for me").executors())
        assertEquals(listOf("Fix versions: 1.0"), parse("add Fix versions 1.0").executors())
        assertEquals(listOf("remove tag: urgent"), parse("untag urgent").executors())
        assertEquals(listOf("remove star: john"), parse("unstar john").executors())
        // A tag name may hold spaces: all the remaining text becomes one tag, described only by
        // its name.
        assertEquals(listOf("brand new"), parse("tag brand new").executors())
    }

    @Test
    fun `links, work items and commands without values`() {
        // Link commands describe themselves by the verb alone, whether written with a colon or
        // after remove. In the work item, 1h30m becomes 90 min, and neither the date nor the
        // trailing words appear in the description.
        assertEquals(listOf("relates to"), parse("relates to DEMO-2").executors())
        assertEquals(listOf("relates to"), parse("relates to: DEMO-2").executors())
        assertEquals(listOf("relates to"), parse("remove relates to DEMO-2").executors())
        assertEquals(listOf("work Development 90 min"), parse("work Development 2019-01-01 1h30m fixed tests").executors())
        assertEquals(listOf("Delete issue(s)"), parse("delete").executors())
        // vote is parsed here against DEMO-2, where it is valid. A later test shows it failing
        // against the default issue.
        assertEquals(listOf("Vote issue(s)"), parse("vote", "DEMO-2").executors())
        assertFalse(parse("vote", "DEMO-2").hasErrors())
    }

    @Test
    fun `errors name what was expected`() {
        // "State:Fixed", with no space after the colon, is an error, unlike "State: Fixed". In the
        // last case, the error quotes the text only up to the comma.
        assertEquals(listOf("Value of State expected: Fxd"), parse("State Fxd").errors())
        assertEquals(listOf("Unknown command: blah blah"), parse("blah blah").errors())
        assertEquals(listOf("Field name or field value expected"), parse("relates to").errors())
        assertEquals(listOf("Work item period is expected: fixing"), parse("work 2019-01-01 fixing").errors())
        assertEquals(listOf("Work item type, date or period is expected"), parse("work ").errors())
        assertEquals(listOf("Value of State expected: Fixed"), parse("State:Fixed").errors())
        // Removing a link that does not exist and linking an issue to itself are both refused at
        // parse time.
        assertEquals(listOf("No link to remove found for issue DEMO-3"), parse("remove relates to DEMO-3").errors())
        assertEquals(listOf("Can't link an issue with itself"), parse("relates to DEMO-1").errors())
        assertEquals(listOf("Unknown command: blah State Fxd"), parse("blah State Fxd, Open").errors())
    }

    @Test
    fun `a correct issue id reads as itself`() {
        // The IIssueIdCell keeps the id exactly as typed, including when parsed against another
        // issue.
        assertEquals("DEMO-2", parse("relates to DEMO-2").cells.single { it is IIssueIdCell }.text)
        assertEquals("DEMO-1", parse("remove relates to DEMO-1", "DEMO-2").cells.single { it is IIssueIdCell }.text)
    }

    @Test
    fun `commands the user may not run are errors`() {
        // The parser also applies permission and field rules. The default user can't delete or
        // vote for their own issues, and a required State can't be emptied. Admin may delete, but
        // only as the sole command.
        assertEquals(listOf("You do not have permissions to delete the selected issues"), parse("delete").errors())
        assertEquals(listOf("You can't vote for your own issue(s)"), parse("vote").errors())
        assertEquals(listOf("Field State cannot be empty in project Demo"), parse("remove State Open").errors())
        login("admin")
        assertEquals(listOf("Delete command should be executed alone"), parse("delete Fixed").errors())
    }

    @Test
    fun `a banned user gets the no-access list, which cannot run`() {
        // For bob the list holds a single cell naming the missing access. Executing it throws
        // SecurityException instead of applying anything.
        login("bob")
        val list = parse("State Fixed")
        assertTrue(list.hasErrors())
        assertEquals(listOf("User bob has no access to commands"), list.cells.map { it.text })
        assertThrows<SecurityException> { list.execute() }
    }

    @Test
    fun `suggestions at the caret, limited in number`() {
        // suggest takes the text and the caret offset. Here issue ids come back DEMO-3 before
        // DEMO-2, and max caps the option count even for an empty query at caret 0.
        assertEquals("State", suggest("Sta", 3).first())
        assertEquals(listOf("Fixed"), suggest("State F", 7))
        assertEquals(listOf("DEMO-3", "DEMO-2"), suggest("relates to DEMO", 15))
        assertEquals(3, suggest("", 0, max = 3).size)
    }
}

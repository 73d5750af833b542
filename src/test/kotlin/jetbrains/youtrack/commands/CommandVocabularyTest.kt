/*
 * Checks the command-name lookup. commandNames returns the entries stored under a name, as
 * PredefinedCommand or LinkCommand, and links maps link entries to their outward flag. Editing
 * link prototypes and flushing must update these names, and CommandsInstaller.toLocale must swap
 * the predefined names. The locale is reset after every test.
 */
package jetbrains.youtrack.commands

import jetbrains.youtrack.commands.TestHost.commandNames
import jetbrains.youtrack.commands.TestHost.parse
import jetbrains.youtrack.commands.TestHost.suggest
import jetbrains.youtrack.commands.impl.type.LinkCommand
import jetbrains.youtrack.commands.impl.type.PredefinedCommand
import jetbrains.youtrack.commands.plugin.CommandsInstaller
import jetbrains.youtrack.core.flush
import jetbrains.youtrack.core.l10n.ILocalizer
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.util.Locale

class CommandVocabularyTest {
    private fun link(name: String) = XdIssueLinkPrototype.all().toList().first { it.name == name }
    /**
     * Throws ClassCastException if the name maps to anything other than a link.
     */
    private fun links(name: String) = commandNames(name).map { (it as LinkCommand).outward }

    @BeforeEach
    fun start() = TestHost.start()

    @AfterEach
    fun defaultLocale() {
        // Restores the default locale, because the last test switches the application to German.
        XdApplicationMetaData.locale = ILocalizer.DEFAULT_LOCALE
    }

    @Test
    fun `the tree holds command names and link names, inward ones for directed links only`() {
        // Outward names map to true. Inward names such as "parent for" and "is duplicated by" map
        // to false, and "relates to" has only its outward entry.
        assertEquals(listOf("add"), commandNames("add").map { (it as PredefinedCommand).predefinedCommandType.name })
        assertEquals(listOf(true), links("relates to"))
        assertEquals(listOf(true), links("subtask of"))
        assertEquals(listOf(false), links("parent for"))
        assertEquals(listOf(false), links("is duplicated by"))
    }

    @Test
    fun `link names follow the link types`() {
        // Renaming an outward name removes the old entry, and the new name parses at once. Making
        // a link undirected drops its inward name, while making Relates directed adds one.
        link("Duplicate").sourceToTarget = "clones"
        flush()
        assertEquals(emptyList<Boolean>(), links("duplicates"))
        assertFalse(parse("clones DEMO-2").hasErrors())
        link("Duplicate").directed = false
        flush()
        assertEquals(emptyList<Boolean>(), links("is duplicated by"))
        link("Relates").directed = true
        link("Relates").targetToSource = "is related to"
        flush()
        assertEquals(listOf(false), links("is related to"))
        // A new directed prototype adds its inward name after a flush, and deleting Subtask
        // removes both of its names.
        XdIssueLinkPrototype.new { name = "Depend"; sourceToTarget = "depends on"; targetToSource = "is required for"; directed = true }
        flush()
        assertEquals(listOf(false), links("is required for"))
        link("Subtask").entity.delete()
        flush()
        assertEquals(emptyList<Boolean>(), links("subtask of") + links("parent for"))
        // A link named vote shares its name with the predefined vote command. After that link is
        // deleted, vote must still map to the predefined command alone.
        XdIssueLinkPrototype.new { name = "Voting"; sourceToTarget = "vote"; targetToSource = "vote"; directed = false }
        flush()
        link("Voting").entity.delete()
        flush()
        assertEquals(listOf("vote"), commandNames("vote").map { (it as PredefinedCommand).predefinedCommandType.name })
    }

    @Test
    fun `a change of locale swaps the names of the predefined commands`() {
        // toLocale moves the predefined names from English to German. Under the German locale the
        // German name parses and is suggested, while the English add still parses but is no longer
        // suggested.
        ServiceLocator.context!!.getBean(CommandsInstaller::class.java).toLocale(Locale.ENGLISH, Locale.GERMAN)
        XdApplicationMetaData.locale = Locale.GERMAN
        assertTrue(commandNames("hinzufügen").isNotEmpty())
        assertFalse(parse("hinzufügen Fix versions 2.0").hasErrors())
        assertFalse(parse("add Fix versions 2.0").hasErrors())
        assertEquals(listOf("hinzufügen"), suggest("hin", 3))
        assertEquals(emptyList<String>(), suggest("ad", 2).filter { it == "add" })
    }
}

/*
 * Builds the REST documentation for the command endpoints into a new container and checks its
 * entities and resources. It also checks that both statistics features are registered as beans.
 * The doc test runs without TestHost, while the statistics test starts it to get the bean context.
 */
package jetbrains.youtrack.commands

import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription
import jetbrains.youtrack.commands.rest.CommandList
import jetbrains.youtrack.commands.rest.ParsedCommand
import jetbrains.youtrack.commands.restdoc.CommandsRestDocBuilder
import jetbrains.youtrack.gaprest.doc.model.GapDocContainer
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RestDocAndStatisticsTest {
    @Test
    fun `the doc builder documents the entities and resources once each`() {
        val container = GapDocContainer()
        // The constructor fills the container; its result is not kept.
        CommandsRestDocBuilder(container)
        // The entities appear in this order, each exactly once.
        assertEquals(listOf("CommandList", "CommandVisibility", "CommandUnlimitedVisibility", "CommandLimitedVisibility", "ParsedCommand"),
            container.entities.map { it.type.simpleName })
        assertTrue(container.entities.first().properties.any { it.property == CommandList::usesMarkdown })
        val parsed = container.entities.last().properties.associate { it.property.name to it.doc }
        assertEquals("Indicates whether the command contains errors.", parsed[ParsedCommand::error.name])
        // Destructuring takes the first two resources: the one that applies commands and the
        // assist resource.
        val (commands, assist) = container.resources
        assertEquals(listOf("Commands", "This resource lets you apply commands to issues.", "Execute a Command"),
            listOf(commands.title, commands.doc, commands.methods.single().title))
        // The last sample of the apply method has a response body that mentions CommandList.
        assertTrue(commands.methods.single().samples.last().responseBody!!.contains("CommandList"))
        assertEquals(listOf("commands/assist", "Command Suggestions", "Read Command Suggestions"), listOf(assist.path, assist.title, assist.methods.single().title))
    }

    @Test
    fun `both statistics features are beans`() {
        TestHost.start()
        assertEquals(setOf("silentApply", "commandApply"),
            ServiceLocator.context!!.getBeansOfType(StatisticsFeatureDescription::class.java).values.map { it.feature }.toSet())
    }
}

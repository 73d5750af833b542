/*
 * Tests the recent-commands cache directly and the handler that updates saved commands when groups
 * are merged or deleted. recent() returns one user's suggestions as option strings, optionally
 * matched against the text before a caret.
 */
package jetbrains.youtrack.commands

import jetbrains.youtrack.api.user.UserGroupMergeHandler
import jetbrains.youtrack.commands.recent.RecentCommandUserGroupMergeHandler
import jetbrains.youtrack.commands.recent.recentCommandsCache
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class RecentCommandsTest {
    private val john get() = XdUser.findUser("john")!!
    private fun group(name: String) = XdUserGroup.findByName(name)!!
    private fun recent(text: String = "", caret: Int = 0) = recentCommandsCache.getSuggestions(john, text, caret).map { it.option }

    @BeforeEach
    fun start() = TestHost.start()

    @Test
    fun `commands are kept trimmed, once each, ten at most, and matched before the caret`() {
        // Eleven commands are recorded, then a blank one and a repeat of t5. The blank one is
        // ignored, the text is trimmed, and the repeat moves to the front instead of being added
        // twice. Only the ten newest are kept, so t1 drops off.
        for (i in 1..11) {
            recentCommandsCache.commandExecuted(john, " tag t$i ")
            // The pause gives each entry a distinct time, so the order is deterministic.
            Thread.sleep(2)
        }
        recentCommandsCache.commandExecuted(john, "   ")
        recentCommandsCache.commandExecuted(john, "tag t5")
        assertEquals(listOf("tag t5", "tag t11", "tag t10", "tag t9", "tag t8", "tag t7", "tag t6", "tag t4", "tag t3", "tag t2"), recent())
        // Matching ignores case and uses only the six characters before the caret, TAG T1, so t11
        // and t10 match and the rest of the text is ignored.
        assertEquals(listOf("tag t11", "tag t10"), recent("TAG T1 and more", 6))
    }

    @Test
    fun `saved commands follow merged and deleted groups`() {
        // The group passed in is saved with the command as its comment visibility.
        recentCommandsCache.commandExecuted(john, "State Fixed", "c", listOf(group("developers")))
        val handler = ServiceLocator.context!!.getBeansOfType(UserGroupMergeHandler::class.java).values.single() as RecentCommandUserGroupMergeHandler
        // After the merge the saved command refers to the target group. After the following
        // groupDeleted call, neither group is reported as used.
        handler.groupMerged(group("developers"), group("All Users"))
        assertFalse(handler.hasUsages(group("developers")))
        assertTrue(handler.hasUsages(group("All Users")))
        handler.groupDeleted(group("All Users"), group("developers"))
        assertFalse(handler.hasUsages(group("All Users")) || handler.hasUsages(group("developers")))
    }
}

/*
 * Decodes a compact string into Issue entities: toLongs turns each chunk into a running id through
 * stringToLong and decodeChar, and toIssues pairs each id with the Issue type id to load it from
 * the thread's transient session.
 */
package jetbrains.youtrack.commands.service

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.PersistentEntityId
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.persistent.persistentEntityStore
import jetbrains.youtrack.gaprest.transientEntityStore
import org.springframework.stereotype.Component

@Component
class IssueIdEncoder {

    //todo: handle malformed ID
    fun toIssues(issueIds: String?): Iterable<Entity> {
        // Null or empty input returns an empty list without touching the store.
        if (issueIds.isNullOrEmpty()) return emptyList()
        val issueTypeId = persistentEntityStore.getEntityTypeId("Issue", false)
        return toLongs(issueIds).map { toIssue(issueTypeId, it) }
    }

    // Each '-'-separated part is a base-64 delta added to the previous id
    fun toLongs(issueIds: String): Iterable<Long> {
        var prev = 0L
        return issueIds.split("-").map {
            // For "1-2" this yields 1, then 1+2 = 3.
            prev = stringToLong(it, prev)
            prev
        }
    }

    private fun stringToLong(s: String, prev: Long): Long {
        var res = 0L
        var pow = 1
        // Digits are read from the right, so "10" gives 0*1 + 1*64 = 64.
        for (i in s.lastIndex downTo 0) {
            res += (decodeChar(s[i]) * pow).toLong()
            pow *= 64
        }
        return res + prev
    }

    private fun decodeChar(c: Char): Int =
        when {
            // '0'-'9' map to 0-9, 'A'-'Z' to 10-35, 'a' onward from 36.
            c <= '9' -> (c - '0')
            c <= 'Z' -> (c - 'A' + 10)
            else -> (c - 'a' + 36)
        }

    private fun toIssue(issueTypeId: Int, issueId: Long): Entity {
        val id = PersistentEntityId(issueTypeId, issueId)
        // The !! throws if this thread has no open session.
        return DnqUtils.cast(transientEntityStore.threadSession!!.getEntity(id), "Issue")
    }
}

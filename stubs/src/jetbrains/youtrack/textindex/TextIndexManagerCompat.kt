// Stand-in for the host's text index (jetbrains.youtrack.textindex), the bean "textIndexManager".
package jetbrains.youtrack.textindex

import jetbrains.charisma.persistent.textSearcher
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.InMemoryEntityStore

class TextIndexManagerCompat {
    fun findIssuesBySummaryAndDescription(issues: Iterable<Entity>?, query: String): Iterable<Entity> =
        textSearcher.findIssues(issues ?: InMemoryEntityStore.getAll("Issue"), query)
}

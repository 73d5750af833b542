// Stand-in for the host's issue services and REST entities (jetbrains.charisma.persistent).
package jetbrains.charisma.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.EventMarker
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.persistent.XdApplicationMetaData
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

class Issue(override val xdEntity: XdIssue) : DatabaseEntity(xdEntity) {
    val idReadable: String get() = xdEntity.idReadable
    val summary: String? get() = xdEntity.summary
}

val XdIssue.asIssue: Issue get() = Issue(this)

abstract class IssueFolder(xdEntity: XdEntity) : DatabaseEntity(xdEntity)

class Project(override val xdEntity: XdProject) : IssueFolder(xdEntity) {
    val shortName: String get() = xdEntity.shortName
    val name: String get() = xdEntity.name
}

/** Set while commands are applied silently; the stand-in sends no notifications then. */
val silentApplyEventMarker = EventMarker()

class TextSearcher {
    /** The issues whose summary or description holds every word of the query, ignoring case and quotes. */
    fun findIssues(issues: Iterable<Entity>, query: String): Iterable<Entity> {
        val words = query.replace("\"", " ").lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        return issues.filter { entity ->
            val issue = entity.toXd<XdIssue>()
            val text = "${issue.summary ?: ""} ${issue.description ?: ""}".lowercase()
            words.isNotEmpty() && words.all { it in text }
        }
    }
}

val textSearcher = TextSearcher()

val xdApplicationMetaData get() = XdApplicationMetaData

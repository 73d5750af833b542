// Stand-in for the host's issue and project entities (jetbrains.youtrack.core.persistent.issue),
// stored in the in-memory entity store.
package jetbrains.youtrack.core.persistent.issue

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.filter
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdIssue(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssue>() {
        fun findById(idReadable: String): XdIssue? = all().filter { it.idReadable.equals(idReadable, true) }.firstOrNull()
    }

    var project: XdProject by xdLink1(XdProject)
    var numberInProject by xdLongProp()
    var summary by xdStringProp()
    var description by xdBlobStringProp()
    var reporter by xdLink0_1(XdUser)
    var isDraft by xdBooleanProp()
    var updated by xdLongProp()
    val permittedGroup by xdLink0_N(XdUserGroup)
    val permittedUser by xdLink0_N(XdUser)

    val idReadable: String get() = "${project.shortName}-$numberInProject"

    fun markDeleted() {
        project.entity.deleteLink("issues", entity)
        entity.delete()
    }

    /** Puts the issue into a project, as its next numbered issue. */
    fun moveTo(target: XdProject) {
        entity.getLink("project")?.deleteLink("issues", entity)
        project = target
        numberInProject = target.entity.getLinks("issues").maxOfOrNull { it.getProperty("numberInProject") as Long }?.plus(1) ?: 1
        target.entity.addLink("issues", entity)
    }
}

enum class XdProjectType { DEFAULT, HELPDESK }

class XdProject(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProject>() {
        fun findByShortName(shortName: String): XdProject? = all().filter { it.shortName.equals(shortName, true) }.firstOrNull()
    }

    var name by xdRequiredStringProp()
    var shortName by xdRequiredStringProp()
    var typeName by xdStringProp()
    var timeTrackingEnabled by xdBooleanProp()
    val issues by xdLink0_N(XdIssue)

    val type: XdProjectType get() = typeName?.let { XdProjectType.valueOf(it) } ?: XdProjectType.DEFAULT
}

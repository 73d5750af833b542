// Stand-in for the host's issue link types (jetbrains.youtrack.persistent). A link is kept as a
// pair of entity links: "<type>.out" on the source issue and "<type>.in" on the target.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdRequiredStringProp

class XdIssueLinkPrototype(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssueLinkPrototype>()

    var name by xdRequiredStringProp()
    var sourceToTarget by xdRequiredStringProp()
    var targetToSource by xdRequiredStringProp()
    var directed by xdBooleanProp()

    // The stand-in has no translations of link names, so presentations are the names themselves.
    val sourceToTargetPresentation: String get() = sourceToTarget
    val targetToSourcePresentation: String get() = targetToSource

    fun getRoleName(outward: Boolean) = if (outward) sourceToTargetPresentation else targetToSourcePresentation
    fun getRoleNameInDefaultLocale(outward: Boolean) = if (outward) sourceToTarget else targetToSource

    private val out get() = "link.${entity.id}.out"
    private val `in` get() = "link.${entity.id}.in"

    /** An undirected link reads the same from both ends, so all its issues count as outward. */
    fun getLinkedIssues(issue: XdIssue, outward: Boolean): XdQuery<XdIssue> = XdQuery(XdIssue) {
        when {
            !directed -> if (outward) (issue.entity.getLinks(out) + issue.entity.getLinks(`in`)).distinct() else emptyList()
            outward -> issue.entity.getLinks(out)
            else -> issue.entity.getLinks(`in`)
        }
    }

    fun link(source: XdIssue, target: XdIssue) {
        source.entity.addLink(out, target.entity)
        target.entity.addLink(`in`, source.entity)
    }

    fun unlink(source: XdIssue, target: XdIssue) {
        source.entity.deleteLink(out, target.entity)
        target.entity.deleteLink(`in`, source.entity)
        if (!directed) {
            target.entity.deleteLink(out, source.entity)
            source.entity.deleteLink(`in`, target.entity)
        }
    }
}

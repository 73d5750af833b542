// Stand-in for further host entities that the field values and executors of the stand-in use
// (jetbrains.youtrack.persistent): value bundles, work item types and work items.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdRequiredStringProp

class XdBundle(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdBundle>()

    var name by xdRequiredStringProp()
    var acceptsNewValues by xdBooleanProp()
    val values by xdLink0_N(XdBundleElement)
}

class XdBundleElement(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdBundleElement>()

    var name by xdRequiredStringProp()
    var resolved by xdBooleanProp()
}

class XdWorkItemType(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdWorkItemType>()

    var name by xdRequiredStringProp()
    val projects by xdLink0_N(XdProject)
}

class XdIssueWorkItem(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssueWorkItem>()

    var issue by xdLink1(XdIssue)
    var author by xdLink0_1(XdUser)
    var type by xdLink0_1(XdWorkItemType)
    var date by xdLongProp()
    var duration by xdLongProp()
    var description by xdBlobStringProp()
}

// Stand-in for the host's issue comments (jetbrains.youtrack.persistent).
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1

class XdIssueComment(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssueComment>() {
        fun new(text: String, issue: XdIssue, author: XdUser, init: XdIssueComment.() -> Unit): XdIssueComment = new {
            this.text = text
            this.issue = issue
            this.author = author
            issue.entity.addLink("comments", entity)
            init()
        }
    }

    var text by xdBlobStringProp()
    var usesMarkdown by xdBooleanProp()
    var issue by xdLink1(XdIssue)
    var author by xdLink0_1(XdUser)
    val permittedGroup by xdLink0_N(XdUserGroup)
    val permittedUser by xdLink0_N(XdUser)
}

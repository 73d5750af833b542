// Stand-in for the host's function form of an issue's tags (jetbrains.youtrack.persistent).
package jetbrains.youtrack.persistent

import kotlinx.dnq.query.XdQuery

fun XdIssue.getTags(): XdQuery<XdIssueTag> = tags

// Stand-in for the host's issue votes (jetbrains.youtrack.persistent): voters are the issue's
// "voters" link.
package jetbrains.youtrack.persistent

import jetbrains.youtrack.core.security.loggedInUser

fun XdIssue.hasVote(user: XdUser) = user.entity in entity.getLinks("voters")
fun XdIssue.canVote() = loggedInUser.let { !it.isGuest && reporter != it && !hasVote(it) }
fun XdIssue.canUnvote(user: XdUser = loggedInUser) = hasVote(user)
fun XdIssue.addVote() = entity.addLink("voters", loggedInUser.entity)
fun XdIssue.removeVote() = entity.deleteLink("voters", loggedInUser.entity)

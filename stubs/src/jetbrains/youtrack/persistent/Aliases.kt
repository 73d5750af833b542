// Stand-in for the host's second package name of the issue, user and group entities
// (jetbrains.youtrack.persistent): the same classes as in jetbrains.youtrack.core.persistent.
package jetbrains.youtrack.persistent

typealias XdIssue = jetbrains.youtrack.core.persistent.issue.XdIssue
typealias XdUser = jetbrains.youtrack.core.persistent.user.XdUser
typealias XdUserGroup = jetbrains.youtrack.core.persistent.user.XdUserGroup

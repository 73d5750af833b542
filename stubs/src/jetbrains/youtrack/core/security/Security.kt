// Stand-in for the host's security (jetbrains.youtrack.core.security): permissions granted by role
// to users or groups, globally or in one project, and the logged-in user of the current thread.
package jetbrains.youtrack.core.security

import jetbrains.mps.webr.userManagement.runtime.PrincipalManager
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup

enum class Permission(val visibleName: String) {
    ADMIN_UPDATE_APP("Update Application"),
    ADMIN_READ_APP("Read Application"),
    APPLY_COMMANDS_SILENTLY("Apply Commands Silently"),
    CREATE_WATCH_FOLDER("Create Tag or Saved Search"),
    CREATE_COMMENT("Create Comment"),
    READ_ISSUE("Read Issue"),
    CREATE_ISSUE("Create Issue"),
    UPDATE_ISSUE("Update Issue"),
    DELETE_ISSUE("Delete Issue"),
    LINK_ISSUE("Link Issue")
}

enum class Operation(val permission: Permission) {
    READ(Permission.READ_ISSUE), UPDATE(Permission.UPDATE_ISSUE), DELETE(Permission.DELETE_ISSUE), LINK(Permission.LINK_ISSUE)
}

/** A role given to a user (by login) or to a group (by name), in one project or, with no project, everywhere. */
class Grant(val permissions: Set<Permission>, val login: String?, val group: String?, val project: String?)

class Security {
    val grants = mutableListOf<Grant>()

    fun hasPermission(user: XdUser, permission: Permission): Boolean = grantsOf(user).any { permission in it.permissions }

    fun hasPermission(user: XdUser, permission: Permission, project: XdProject): Boolean = grantsOf(user).any {
        permission in it.permissions && (it.project == null || it.project.equals(project.shortName, true))
    }

    private fun grantsOf(user: XdUser): List<Grant> = if (user.banned) emptyList() else grants.filter { grant ->
        grant.login == user.login || grant.group?.let { XdUserGroup.findByName(it)?.contains(user) } == true
    }
}

val security = Security()

val principalManager: PrincipalManager get() = PrincipalManager.INSTANCE

/** The user of the request or test on this thread, or the temporary principal set over it; the guest when neither is set. */
val loggedInUser: XdUser
    get() = principalManager.principal ?: XdUser.findUser(XdUser.GUEST_LOGIN) ?: throw IllegalStateException("No guest user")

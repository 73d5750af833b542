/*
 * Converts command quick fixes into REST objects and wraps command execution in two optional
 * guards. Both silent and runAs check permissions first, then set up a marker or a temporary
 * principal, run the block, and undo the setup in a finally clause. A caller can nest them to
 * apply both guards.
 */
package jetbrains.youtrack.commands.service

import javax.ws.rs.ForbiddenException
import jetbrains.charisma.persistent.silentApplyEventMarker
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.commands.CommandQuickFix
import jetbrains.youtrack.api.context.ICommandContext
import jetbrains.youtrack.commands.rest.CommandList
import jetbrains.youtrack.commands.rest.ParsedCommandQuickFix
import jetbrains.youtrack.commands.rest.QuickFixSummary
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.exception.LocalizedNotFoundException
import org.springframework.stereotype.Service

@Service
class CommandRestService {

    /**
     * A null collection yields an empty list. Each fix's context must hold an Entity under
     * "bundle", or the cast throws. A missing valueToAdd becomes an empty string.
     */
    fun toQuickFixes(fixes: Collection<CommandQuickFix>?): List<ParsedCommandQuickFix<*>> =
            fixes?.map { fix ->
                ParsedCommandQuickFix<QuickFixSummary>(fix).apply {
                    summary = QuickFixSummary(fix.context.get("bundle") as Entity)
                    summary.valueToAdd = (fix.params["valueToAdd"] as String?) ?: ""
                }
            } ?: emptyList()

    inline fun silent(command: CommandList, user: XdUser, context: ICommandContext, block: () -> Unit) {
        // Silent mode applies only when the request supplied the silent field and set it to true;
        // otherwise the block runs with no checks.
        if (command.provides(CommandList::silent) && command.silent) {
            for (p in context.projects) {
                // Every project in the context needs this permission; the first project that lacks
                // it aborts before the block runs.
                if (!security.hasPermission(user, Permission.APPLY_COMMANDS_SILENTLY, p)) {
                    throw ForbiddenException("You do not have permissions to ${Permission.APPLY_COMMANDS_SILENTLY.visibleName}")
                }
            }
            silentApplyEventMarker.add()
            try {
                block()
            } finally {
                // Removing the marker in finally keeps it from outliving the block when the block
                // throws.
                silentApplyEventMarker.remove()
            }
        } else {
            block()
        }
    }

    inline fun runAs(command: CommandList, block: () -> Unit) {
        // Only the presence of runAs is checked here, and the logged-in user needs
        // ADMIN_UPDATE_APP without any project scope.
        if (command.provides(CommandList::runAs)) {
            if (!security.hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP)) {
                throw ForbiddenException("You do not have permissions to ${Permission.ADMIN_UPDATE_APP.visibleName}")
            }
            // A null runAs and an unknown user both end in a not-found error before the principal
            // is switched.
            val runAs: XdUser = command.runAs?.let { XdUser.findUser(it) } ?: throw LocalizedNotFoundException(
                    "CommandRestService.unknown_user", command.runAs)
            try {
                principalManager.setTemporaryServerPrincipal(runAs)
                block()
            } finally {
                // Runs in finally so that later code never keeps running as the substituted user
                // after a failing block.
                principalManager.unsetTemporaryServerPrincipal()
            }
        } else {
            block()
        }
    }
}

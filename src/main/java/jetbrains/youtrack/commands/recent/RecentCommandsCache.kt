/*
 * Holds each user's recent commands in memory, keyed by the user's Xd id, and creates a user's
 * entry from stored data on first access. Recorded executions go to that user's
 * UserRecentCommands, which persists them, and the last command and suggestions are read back from
 * it. On a secondary node every lookup yields null, so recording does nothing and reads return
 * null or an empty list.
 */
package jetbrains.youtrack.commands.recent

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import jetbrains.charisma.persistent.multinode.isSecondary
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import org.springframework.stereotype.Component

@Component
@LocalScoped
class RecentCommandsCache {
    /**
     * Evaluated once when the bean is created, so later lookups do not recheck the node role.
     */
    private val isSecondaryInstance = isSecondary()
    private val cache: ConcurrentHashMap<String, UserRecentCommands> = ConcurrentHashMap()

    fun commandExecuted(user: XdUser,
                        command: String?,
                        comment: String? = null,
                        visibleGroups: Iterable<XdUserGroup> = emptyList<XdUserGroup>(),
                        visibleUsers: Iterable<XdUser> = emptyList<XdUser>()) {
        // A null command is ignored; otherwise it is trimmed, so commands differing only in
        // surrounding whitespace update one stored entry.
        command?.let {
            cache[user]?.commandExecuted(command.trim(), comment, visibleGroups, visibleUsers)
        }
    }

    fun getLastCommand(user: XdUser) = cache[user]?.lastCommand

    fun getSuggestions(user: XdUser, command: String, caret: Int): Iterable<InMemoryRecentCommand> =
        cache[user]?.prepareSuggestItems(command, caret) ?: Collections.emptyList()

    // Secondary nodes keep no recent commands
    private operator fun ConcurrentHashMap<String, UserRecentCommands>.get(user: XdUser): UserRecentCommands? {
        // computeIfAbsent builds each user's entry at most once per id, even when called
        // concurrently.
        return if (isSecondaryInstance) null else computeIfAbsent(user.getXdId()) { UserRecentCommands(user) }
    }
}

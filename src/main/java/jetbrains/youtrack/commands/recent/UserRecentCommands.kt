/*
 * Keeps one user's recent commands as an in-memory snapshot of the records in the user's profile,
 * ordered newest first. Reading the last command or suggestions takes the read lock. Recording an
 * execution takes the write lock, updates or reuses a persistent record and then reloads the
 * snapshot, so readers never see a half-updated list.
 */
package jetbrains.youtrack.commands.recent

import java.util.concurrent.locks.ReadWriteLock
import java.util.concurrent.locks.ReentrantReadWriteLock
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.persistent.profile
import kotlin.concurrent.withLock
import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.first
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.size
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.query.toList

class UserRecentCommands(val user: XdUser) {
    private val lock: ReadWriteLock = ReentrantReadWriteLock()
    private var commands = loadRecentCommands()

    /**
     * Newest entry, because the snapshot is sorted by recentExecution descending; null when the
     * user has none.
     */
    val lastCommand: InMemoryRecentCommand?
        get() = lock.readLock().withLock { commands.firstOrNull() }

    fun prepareSuggestItems(command: String, caret: Int): Iterable<InMemoryRecentCommand> {
        val len = command.length
        // A caret outside 0..length is moved to the end: for text of length 11, a caret of -1 or
        // 20 becomes 11, so the whole text is the prefix.
        val actualCaret = if (caret in 0..len) caret else len
        return lock.readLock().withLock {
            val commandToCaret = command.substring(0, actualCaret)
            // Matches the text before the caret case-insensitively, and copies each hit with the
            // full command and caret.
            commands.filter { it.option.startsWith(commandToCaret, true) }.map { it.copyToSuggest(command, actualCaret) }
        }
    }

    fun commandExecuted(command: String, comment: String?, visibleGroups: Iterable<XdUserGroup>, visibleUsers: Iterable<XdUser>) {
        lock.writeLock().withLock {
            // Blank commands are not recorded and leave the snapshot unchanged.
            if (command.isNotBlank()) {
                locatePersistentCommandToWriteIn(command).apply {
                    this.command = command
                    this.comment = comment
                    this.recentExecution = System.currentTimeMillis()
                    userProfile = user.profile
                    // Visibility is replaced by the groups and users given for this execution, not
                    // merged with earlier ones.
                    permittedGroup.clear()
                    permittedGroup.addAll(visibleGroups)
                    permittedUser.clear()
                    permittedUser.addAll(visibleUsers)
                }

                // Rebuilt from the profile so the updated or reused entry moves to the front.
                commands = loadRecentCommands()
            }
        }
    }

    private fun loadRecentCommands() = user.profile.recentCommands.toList()
            .sortedByDescending { it.recentExecution }.map { InMemoryRecentCommand(it, user) }

    private fun locatePersistentCommandToWriteIn(command: String): XdRecentCommand {
        // Exact text match, so repeating a command refreshes its existing record instead of adding
        // another.
        var xdRecentCommand = user.profile.recentCommands
                .filter { it.command eq command }
                .firstOrNull()

        if (xdRecentCommand == null) {
            // at most 10 commands are stored per user; the oldest one is reused
            if (user.profile.recentCommands.size() < 10) {
                xdRecentCommand = XdRecentCommand.new()
            } else {
                xdRecentCommand = user.profile.recentCommands
                        .sortedBy(XdRecentCommand::recentExecution)
                        .first()
            }
        }
        return xdRecentCommand
    }
}

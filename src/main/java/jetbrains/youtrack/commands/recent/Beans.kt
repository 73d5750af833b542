/*
 * Looks up the recentCommandsCache bean from the service locator on every read.
 */
package jetbrains.youtrack.commands.recent

import jetbrains.youtrack.spring.runtime.ServiceLocator

val recentCommandsCache: RecentCommandsCache
    get() = ServiceLocator.getBean("recentCommandsCache") as RecentCommandsCache

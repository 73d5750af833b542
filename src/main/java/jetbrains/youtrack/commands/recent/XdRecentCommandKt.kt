/*
 * Gives user profiles the owned collection of their recent command records.
 */
@file:JvmName("XdRecentCommandKt")

package jetbrains.youtrack.commands.recent

import jetbrains.youtrack.persistent.XdUserProfile
import kotlinx.dnq.xdChildren0_N

val XdUserProfile.recentCommands by xdChildren0_N(XdRecentCommand::userProfile)

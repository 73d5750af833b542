package jetbrains.youtrack.commands.rest

import jetbrains.youtrack.api.rest.RestPublic
import jetbrains.youtrack.gaprest.util.SingletonEntity

/**
 * Who may see the comment of a command: CommandUnlimitedVisibility or CommandLimitedVisibility.
 */
@RestPublic
open class CommandVisibility : SingletonEntity()

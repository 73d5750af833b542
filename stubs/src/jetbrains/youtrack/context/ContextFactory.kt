// Stand-in for the host's context factory (jetbrains.youtrack.context).
package jetbrains.youtrack.context

import jetbrains.charisma.smartui.persistent.Context
import jetbrains.youtrack.api.context.ICommandContext
import jetbrains.youtrack.core.persistent.user.XdUser

class ContextFactory {
    fun createCommandContext(user: XdUser): ICommandContext = Context(user)
}

val contextFactory = ContextFactory()

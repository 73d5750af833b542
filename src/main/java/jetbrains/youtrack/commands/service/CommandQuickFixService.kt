/*
 * Gathers quick fixes for a command field value by asking every injected provider and
 * concatenating their results in provider order.
 */
package jetbrains.youtrack.commands.service

import jetbrains.youtrack.api.commands.CommandQuickFix
import jetbrains.youtrack.api.commands.CommandQuickFixProvider
import jetbrains.youtrack.api.context.ICommandContext
import jetbrains.youtrack.api.parser.IField
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class CommandQuickFixService {
    @Autowired
    var providers: Collection<CommandQuickFixProvider> = listOf()

    /**
     * A provider returning null adds nothing, and a null field is passed to each provider
     * unchanged.
     */
    fun provideQuickFixes(field: IField?, value: String, context: ICommandContext): List<CommandQuickFix> =
            providers.flatMap { it.provideFixes(field, value, context) ?: emptyList() }
}

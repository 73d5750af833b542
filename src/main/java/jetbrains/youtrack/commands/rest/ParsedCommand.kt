/*
 * Wraps one parsed command for REST. It exposes the command's HTML text, error and delete flags
 * and quick fixes as read-only values computed from it, while the command itself is left out of
 * JSON.
 */
package jetbrains.youtrack.commands.rest

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.api.commands.ICommand
import jetbrains.youtrack.api.rest.RestPublic
import jetbrains.youtrack.commands.service.commandRestService
import jetbrains.youtrack.gaprest.RestInternal
import jetbrains.youtrack.gaprest.util.SingletonEntity

@RestPublic
open class ParsedCommand(@get:JsonIgnore final val command: ICommand? = null) : SingletonEntity() {
    /**
     * Each value is null when no command was given; quickFixes then passes null to toQuickFixes.
     */
    val description: String? by readOnlyDelegate {
        command?.htmlText
    }
    val error: Boolean? by readOnlyDelegate {
        command?.isError
    }
    val delete: Boolean? by readOnlyDelegate {
        command?.isDelete
    }

    @RestInternal val quickFixes: List<ParsedCommandQuickFix<*>> by readOnlyDelegate {
        commandRestService.toQuickFixes(command?.quickFixes)
    }

    override fun isAccessible() = true
}

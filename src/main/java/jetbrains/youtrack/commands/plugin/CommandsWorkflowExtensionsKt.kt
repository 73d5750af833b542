/*
 * Lets workflow code apply a command string to an issue, optionally on behalf of another user. The
 * command is parsed in a context whose only selected issue is the receiver. An invalid command is
 * rejected with a localized error listing each erroneous part, and a valid one is executed; the
 * temporary principal is cleared either way. If execution moved the issue to another project, the
 * project-change listeners are invoked.
 */
@file:JvmName("CommandsWorkflowExtensionsKt")

package jetbrains.youtrack.commands.plugin

import jetbrains.youtrack.api.commands.commandService
import jetbrains.youtrack.api.workflow.configuration.DocumentProjectChangeListeners
import jetbrains.youtrack.context.contextFactory
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.annotations.ApiJsIgnore
import jetbrains.youtrack.core.annotations.ApiMethod
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.core.l10n.CompositeLocalizationObject
import jetbrains.youtrack.core.l10n.IdentityLocalizationObject
import jetbrains.youtrack.core.l10n.LocalizationObject
import jetbrains.youtrack.core.l10n.LocalizedLogicException
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.apache.commons.lang3.StringEscapeUtils

@ApiMethod(ApiScope.WORKFLOW)
@ApiJsIgnore
fun XdIssue.applyCommand(@ApiDoc("The command that is applied to the issue") command: String) {
    // Same as the two-argument form, with loggedInUser as runAs.
    this.applyCommand(command, loggedInUser)
}

@ApiMethod(ApiScope.WORKFLOW)
@ApiDoc("Applies a command to the issue.")
fun XdIssue.applyCommand(
    @ApiDoc("The command that is applied to the issue.") command: String,
    @ApiDoc("Specifies the user by which the command is applied. If this parameter is not set, the command is applied on behalf of the current user.") runAs: XdUser
) {
    // Captured before the command runs so that a project move made by the command can be detected
    // afterwards.
    val project = this.project
    try {
        // runAs becomes the server principal for both parsing and execution. The finally block
        // clears it even when parsing fails or the error below is thrown.
        principalManager.setTemporaryServerPrincipal(runAs)
        val context = contextFactory.createCommandContext(runAs)
        context.selectedIssues = listOf(this)
        val commandList = commandService.parse(command, context)
        if (commandList.hasErrors()) {
            val errors = CompositeLocalizationObject()

            val newLine = IdentityLocalizationObject("\n")

            // The command text is HTML-escaped before it goes into the message. The message has
            // one line for the whole command, then one line per erroneous part.
            errors.append(LocalizationObject("WF_Commands.Command_{0}_is_invalid", StringEscapeUtils.escapeHtml4(command)))
            errors.append(newLine)

            for (cmd in commandList.commands.filter { it.isError }) {
                errors.append(LocalizationObject("WF_Commands.Unknown_command_{0}", StringEscapeUtils.escapeHtml4(cmd.text)))
                errors.append(newLine)
            }

            throw LocalizedLogicException(errors)
        }
        commandList.execute(false)
    } finally {
        principalManager.unsetTemporaryServerPrincipal()
    }

    // Not reached when an exception is thrown, so the listeners run only after a successful
    // execute that changed the project.
    if (project != this.project) {
        (ServiceLocator.getBean("workflowDocumentProjectChangeListeners") as DocumentProjectChangeListeners).invokeListeners(this)
    }
}

/*
 * Runs a command over issues from several projects by choosing, for each issue, the executor
 * registered for that issue's project.
 */
package jetbrains.youtrack.commands.impl.executor

import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.LogicException
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject

class CompositeCommandExecutor(override val field: IField?, private val projectToExecutor: Map<XdProject, ICommandExecutor>) : ICommandExecutor {
    override val debugDescription: String?
        get() {
            return "Set value to field ${this.field?.presentation}"
        }

    override val presentation: String?
        get() {
            val fieldName = this.field?.presentation ?: ""
            return localizer.localizedMsg("CompositeCommandExecutor.set_field_value", fieldName)
        }

    /**
     * Throws only when the issue's project has no entry. The executor call returns Unit, so the
     * elvis fires on a missing map key alone.
     */
    override fun execute(issue: XdIssue) {
        projectToExecutor[issue.project]?.execute(issue)
                ?: throw LogicException("No executor for project ${issue.project.shortName}")
    }

    override val isTailCommand: Boolean
        get() = false
}

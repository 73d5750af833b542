/*
 * Builds one executor that delegates per project, from a list of factories that are each bound to
 * their own projects and field. Every project of every entry is resolved when create is called,
 * and the result is wrapped in a CompositeCommandExecutor.
 */
package jetbrains.youtrack.commands.impl.executor

import jetbrains.youtrack.api.commands.ICommandExecutorFactory
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.context.ICommandContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.LocalContext
import jetbrains.youtrack.api.parser.Suggestion
import jetbrains.youtrack.core.LogicException
import jetbrains.youtrack.core.persistent.issue.XdProject

open class CompositeCommandExecutorFactory(private val factories: List<ProjectSpecificCommandExecutorFactory>) : ICommandExecutorFactory {
    /**
     * Named after the first wrapped factory, or null when the list is empty.
     */
    override val name: String? = factories.firstOrNull()?.factory?.name

    override fun canCreateExecutor(context: ICommandContext, commandType: PredefinedCommandType?, field: IField?, isSuggest: Boolean): Boolean {
        return true
    }

    /**
     * Offers all context projects, without filtering by field or command type.
     */
    override fun getProjectsForExecutor(context: ICommandContext, commandType: PredefinedCommandType?, field: IField?, isSuggest: Boolean): Set<XdProject> =
            context.projects

    override fun create(commandList: ICommandList, commandType: PredefinedCommandType?, field: IField?, ctx: ICommandContext): ICommandExecutor? {
        val projectToExecutor = hashMapOf<XdProject, ICommandExecutor>()
        factories.forEach { factory ->
            factory.projects.forEach { project ->
                projectToExecutor[project] = factory.factory.create(commandList, commandType, factory.field, ctx)
                        ?: throw LogicException("No executor for project ${project.shortName}")
            }
        }
        return CompositeCommandExecutor(null, projectToExecutor)
    }

    override fun getSuggestion(context: LocalContext, matching: String, completionStart: Int, completionEnd: Int): Suggestion? {
        return null
    }

    override fun isPrimary(): Boolean = true
}

/*
 * For a value that is an ICommandExecutorFactory, asks the factory, for each candidate field,
 * which projects an executor would serve. For each non-empty answer it records those projects and
 * wraps the field, factory and projects into a ProjectSpecificCommandExecutorFactory. Callers read
 * projectSpecificFactories and allProjectsMatched after matching, and both build up across calls.
 */
package jetbrains.youtrack.commands.predicate

import jetbrains.youtrack.api.commands.ICommandExecutorFactory
import jetbrains.youtrack.api.context.ICommandContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.commands.impl.executor.ProjectSpecificCommandExecutorFactory
import jetbrains.youtrack.commands.impl.type.PredefinedCommand
import jetbrains.youtrack.core.persistent.issue.XdProject

internal class ProjectSpecificValuesPredicate(context: ICommandContext, commandType: PredefinedCommand?,
                                              var fields: Iterable<IField>,
                                              private val isSuggest: Boolean,
                                              override val onlyPrimary: Boolean) : CommandParserPredicate(context, commandType?.predefinedCommandType) {

    private val _matchedProjects = HashSet<XdProject>()
    private val _projectSpecificFactories = mutableListOf<ProjectSpecificCommandExecutorFactory>()

    val projectSpecificFactories: List<ProjectSpecificCommandExecutorFactory>
        get() = _projectSpecificFactories

    override fun matches(value: Any?): Boolean {
        if (value is IFieldValue<*>) {
            // Values that are not IFieldValue skip this filter and go straight to the factory
            // check.
            if (onlyPrimary && !value.isPrimary || isSuggest && !value.shouldSuggest(commandType))
                return false
        }

        var projectFound = false
        for (field in fields) {
            // A value that is not a factory leaves projectFound false for every field.
            val factory = value as? ICommandExecutorFactory
            if (factory != null) {
                val projects = factory.getProjectsForExecutor(context, commandType, field, isSuggest)
                        ?: continue
                if (projects.isNotEmpty()) {
                    projectFound = true
                    _matchedProjects.addAll(projects)
                    // Example: for fields A and B, where A yields {P1} and B yields {P1, P2}, two
                    // factories are added and the matched projects become {P1, P2}. Matching the
                    // same value twice adds duplicate factories.
                    _projectSpecificFactories.add(ProjectSpecificCommandExecutorFactory(field, factory, projects))
                }
            }
        }
        return projectFound
    }

    /**
     * True when context.projects is empty.
     */
    val allProjectsMatched: Boolean
        get() = context.projects.all { it in _matchedProjects }

}

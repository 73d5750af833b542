package jetbrains.youtrack.commands.impl.executor

import jetbrains.youtrack.api.commands.ICommandExecutorFactory
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.persistent.issue.XdProject

/**
 * A factory that makes the executors of one field in the given projects.
 */
data class ProjectSpecificCommandExecutorFactory(val field: IField, val factory: ICommandExecutorFactory, val projects: Set<XdProject>)

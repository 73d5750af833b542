// Stand-in for the host's workflow hook on project changes (jetbrains.youtrack.api.workflow.configuration),
// the bean "workflowDocumentProjectChangeListeners": the listeners that workflows register.
package jetbrains.youtrack.api.workflow.configuration

import jetbrains.youtrack.core.persistent.issue.XdIssue

class DocumentProjectChangeListeners {
    val listeners = mutableListOf<(XdIssue) -> Unit>()

    fun invokeListeners(issue: XdIssue) = listeners.forEach { it(issue) }
}

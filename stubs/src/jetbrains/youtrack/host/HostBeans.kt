// Stand-in for host services that the module is handed or that watch it (part of the example host):
// the quick fix of a value that a field's bundle may take, the commands of an issue's field values,
// and the notifications that changed issues send unless commands run silently.
package jetbrains.youtrack.host

import jetbrains.charisma.persistent.silentApplyEventMarker
import jetbrains.exodus.entitystore.TransientChangesMultiplexer
import jetbrains.youtrack.api.commands.CommandQuickFix
import jetbrains.youtrack.api.commands.CommandQuickFixProvider
import jetbrains.youtrack.api.commands.IssueCommandProvider
import jetbrains.youtrack.api.context.ICommandContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.security.loggedInUser
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.addListener

class NewBundleValueQuickFixProvider : CommandQuickFixProvider {
    override fun provideFixes(field: IField?, value: String, context: ICommandContext): List<CommandQuickFix>? {
        val hostField = field as? HostField ?: return null
        val bundle = hostField.bundle?.takeIf { it.acceptsNewValues } ?: return null
        if (!context.projects.all { hostField.isWritable(it) }) return null
        return listOf(CommandQuickFix("Add \"$value\" to the values of ${hostField.name}", "Add value",
            mapOf("bundle" to bundle.entity), mapOf("valueToAdd" to value)))
    }
}

class FieldValueCommandProvider : IssueCommandProvider {
    override fun getCommands(issue: XdIssue): Iterable<String> = HostFields.custom.flatMap { field ->
        issue.entity.getLinks(field.link).map { "${field.name} ${it.getProperty("name") ?: it.getProperty("login")}" }
    }
}

/** The notifications of issue changes that the host would send, newest last. */
class Notifications(multiplexer: TransientChangesMultiplexer) {
    val sent = mutableListOf<String>()

    init {
        multiplexer.addListener(XdIssue, object : XdEntityListener<XdIssue> {
            override fun updatedSync(old: XdIssue, current: XdIssue) {
                if (!silentApplyEventMarker.isSet && !current.isRemoved) sent.add("${current.idReadable} changed by ${loggedInUser.login}")
            }
        })
    }
}

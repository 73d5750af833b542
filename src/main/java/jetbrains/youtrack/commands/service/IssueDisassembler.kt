/*
 * Turns an issue's links, visibility restrictions, provider-supplied commands and tags into
 * command strings, all built once in the constructor. The list is filled in a fixed order: links,
 * visibility, each registered provider's commands, then tags; getCommands returns that same list
 * afterwards.
 */
package jetbrains.youtrack.commands.service

import jetbrains.charisma.keyword.predefinedFieldVisibleTo
import jetbrains.youtrack.api.commands.IssueCommandProvider
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.persistent.getTags
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.toList

class IssueDisassembler(private val issue: XdIssue) {
    private val commandProviders: IssueCommandProviders = ServiceLocator.getBean("issueCommandProviders") as IssueCommandProviders
    private val commands: MutableList<String> = mutableListOf()

    init {
        generateLinkCommands()
        generateVisibilityCommands()

        for (provider in commandProviders.providers) {
            commands.addAll(provider.getCommands(issue))
        }

        generateTagCommands()
    }

    fun getCommands(): Iterable<String> {
        return commands
    }

    private fun generateLinkCommands() {
        for (prototype in XdIssueLinkPrototype.all().toList()) {
            // Each link type is walked in both directions, so every linked issue is paired with
            // the role name for the side this issue is on.
            for (outward in listOf(true, false)) {
                for (linkedIssue in prototype.getLinkedIssues(issue, outward).asSequence()) {
                    commands.add("${prototype.getRoleNameInDefaultLocale(outward)} ${linkedIssue.idReadable}")
                }
            }
        }
    }

    private fun generateVisibilityCommands() {
        val groups = issue.permittedGroup.toList().map { it.name }
        val users = issue.permittedUser.toList().map { it.login }

        // Groups are added before users, and each name gets its own visible-to command.
        for (name in groups + users) {
            commands.add("${predefinedFieldVisibleTo.presentation} $name")
        }
    }

    private fun generateTagCommands() {
        for (tag in issue.getTags().toList()) {
            commands.add("tag ${tag.name}")
        }
    }
}

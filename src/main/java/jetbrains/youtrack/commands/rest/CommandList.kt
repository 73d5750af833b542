/*
 * Holds the REST form of a command request: input text, caret, comment with its visibility, flags
 * and target issues, plus the parse output. fill copies a parser result in, exposing its valid
 * commands, style ranges and suggestions. The styleRanges initializer reads parseResult with !!,
 * so it works only once fill has set it.
 */
package jetbrains.youtrack.commands.rest

import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.IssueFolder
import jetbrains.charisma.persistent.security.UserGroup
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.integer
import jetbrains.gap.resource.metadata.lazyDelegate
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.Range
import jetbrains.youtrack.api.rest.RestPublic
import jetbrains.youtrack.api.rest.Suggestion
import jetbrains.youtrack.gaprest.RestInternal
import jetbrains.youtrack.gaprest.util.SingletonEntity

@RestPublic
open class CommandList : SingletonEntity() {
    var comment: String? by string()
    @RestInternal var permittedGroup: UserGroup? by nullableDelegate()
    var visibility: CommandVisibility by delegate()

    var query: String? by string()
    var caret: Int by integer()
    var silent: Boolean by boolean()
    var runAs: String? by string()
    var usesMarkdown: Boolean by boolean()

    var commands: List<ParsedCommand> by nullableDelegate()
    @RestInternal final var styleRanges: List<StyleRange> by lazyDelegate {
        // Each parser cell is cast to Range; a cell of another type throws ClassCastException.
        parseResult!!.cells.map { StyleRange(it as Range) }
    }

    private var parseResult: ICommandList? = null
    var issues: List<Issue> by nullableDelegate()
    @RestInternal var folders: List<IssueFolder> by nullableDelegate()
    var suggestions: List<Suggestion>? by nullableDelegate()


    final fun fill(parseResult: ICommandList, suggestions: List<Suggestion>? = null) {
        this.suggestions = suggestions
        this.parseResult = parseResult
        // Called only after parseResult is assigned, since the styleRanges initializer
        // dereferences it.
        provide(CommandList::styleRanges)
        caret = 0
        query = parseResult.text
        // Only valid commands are exposed; erroneous ones are left out.
        commands = parseResult.validCommands.map{ ParsedCommand(it) }
    }

    override fun isAccessible() = true
}

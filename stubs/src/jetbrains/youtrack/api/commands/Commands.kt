// Stand-in for the host's command API (jetbrains.youtrack.api.commands): what the module
// implements (service, parser, command lists, commands, cells, executors) and what it is handed
// (command types, quick fix and issue command providers).
package jetbrains.youtrack.api.commands

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.context.ICommandContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.api.parser.Suggestable
import jetbrains.charisma.keyword.predefinedFieldTag
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.parser.api.IPrefixTreesData
import jetbrains.youtrack.parser.api.IWord
import jetbrains.youtrack.parser.base.SuggestItem
import jetbrains.youtrack.spring.runtime.ServiceLocator
import java.util.Locale

interface CommandService {
    fun parse(command: String?, context: ICommandContext): ICommandList
    fun suggest(commandList: ICommandList, caret: Int, maxSuggestions: Int): Iterable<SuggestItem>
    val suggestLimit: Int
    fun decodeIssues(issueIds: String?): Iterable<Entity>
    fun execute(issue: Entity, command: String?, comment: String?, groupName: String?, silent: Boolean): ICommandList
}

val commandService: CommandService get() = ServiceLocator.getBean("commandService") as CommandService

interface ICommandParser {
    fun parse(data: IPrefixTreesData, command: String?, ctx: ICommandContext): ICommandList
}

interface ICommandList {
    val text: String
    val tokens: List<IWord>
    val prefixTrees: IPrefixTreesData
    val context: ICommandContext
    val commands: Iterable<ICommand>
    val validCommands: Iterable<ICommand>
    val cells: Iterable<ICell>
    val lastCell: ICell?
    fun addCommand(command: ICommand?)
    fun getCellIndex(cell: ICell): Int
    fun getCell(index: Int): ICell
    fun execute()
    fun execute(flushPages: Boolean)
    fun getSuggestions(cursorPos: Int): Iterable<SuggestItem>
    fun hasErrors(): Boolean
    fun hasDeleteIssueCommand(): Boolean
}

interface ICommand {
    val commandList: ICommandList
    val commandExecutor: ICommandExecutor?
    val isError: Boolean
    val isDelete: Boolean
    val htmlText: String?
    val quickFixes: Collection<CommandQuickFix>
    val cells: Iterable<ICell>
    val lastCell: ICell?
    val debugDescription: String?
    val text: String
    fun findCell(position: Int): ICell?
}

interface ICell : Range {
    var command: ICommand?
    val text: String
    val isError: Boolean
    val quickFix: Collection<CommandQuickFix>
    val debugDescription: String?
    val underlineStyle: String
    val startToken: Int
    fun containsPos(pos: Int): Boolean
    fun getSuggestions(pos: Int): Iterable<SuggestItem>
}

interface ICommandExecutor {
    val field: IField?
    /** Tail executors run after the others. */
    val isTailCommand: Boolean
    val debugDescription: String?
    val presentation: String?
    /** The field values this executor sets, which suggestions leave out. */
    val usedValues: Iterable<IFieldValue<*>> get() = emptyList()
    fun execute(issue: XdIssue)
}

interface ICommandExecutorFactory : Suggestable, CommandExecutorCreator {
    val name: String?
    fun isPrimary(): Boolean
    fun canCreateExecutor(context: ICommandContext, commandType: PredefinedCommandType?, field: IField?, isSuggest: Boolean): Boolean
    fun getProjectsForExecutor(context: ICommandContext, commandType: PredefinedCommandType?, field: IField?, isSuggest: Boolean): Set<XdProject>?
}

class CommandQuickFix(val message: String?, val buttonMessage: String?, val context: Map<String, *>, val params: Map<String, *>)

interface CommandQuickFixProvider {
    fun provideFixes(field: IField?, value: String, context: ICommandContext): List<CommandQuickFix>?
}

interface IssueCommandProvider {
    fun getCommands(issue: XdIssue): Iterable<String>
}

/**
 * The command words of the host. A composite type stands for another command on a fixed field
 * ("untag x" is "remove" on the tag field).
 */
enum class PredefinedCommandType(val isComposite: Boolean = false, private val commandName: String? = null, private val categoryOf: () -> IField? = { null }) {
    add, remove, comment, delete, vote, plusOne, unvote, unstar, untag(true, "remove", { predefinedFieldTag });

    val command: PredefinedCommandType? get() = commandName?.let { valueOf(it) }
    val category: IField? get() = categoryOf()

    fun getName(locale: Locale): String = localizer.localizedMsg(locale, "PredefinedCommandType.$name")
}

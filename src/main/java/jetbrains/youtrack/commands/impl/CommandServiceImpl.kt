/*
 * Parses user commands, suggests completions for them and executes them against issues, as a
 * Spring component. Parsing and suggesting run inside prefixTrees.read. The execute path builds a
 * context for the logged-in user with the single issue selected, then parses the command. It
 * throws a localized error if any part is invalid, appends a comment command when one is given,
 * and then runs and flushes, optionally under the silent-apply event marker. While completions are
 * computed, suggest sets the per-thread limit that suggestLimit reports.
 */
package jetbrains.youtrack.commands.impl

import jetbrains.charisma.keyword.prefixTrees
import jetbrains.charisma.persistent.silentApplyEventMarker
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.commands.CommandService
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.context.ICommandContext
import jetbrains.youtrack.api.events.EventMarker
import jetbrains.youtrack.commands.impl.cell.CommentCell
import jetbrains.youtrack.commands.impl.command.OneCellCommand
import jetbrains.youtrack.commands.impl.executor.AddCommentCommandExecutor
import jetbrains.youtrack.commands.service.IssueDisassembler
import jetbrains.youtrack.commands.service.IssueIdEncoder
import jetbrains.youtrack.context.contextFactory
import jetbrains.youtrack.core.flush
import jetbrains.youtrack.core.l10n.CompositeLocalizationObject
import jetbrains.youtrack.core.l10n.IdentityLocalizationObject
import jetbrains.youtrack.core.l10n.LocalizationObject
import jetbrains.youtrack.core.l10n.LocalizedLogicException
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.parser.api.IPrefixTreesData
import jetbrains.youtrack.parser.base.SuggestItem
import kotlinx.dnq.toXd
import org.apache.commons.lang3.StringEscapeUtils
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component("commandService")
class CommandServiceImpl : CommandService {
  /**
   * Shared across calls; a parser is requested from it with create() on every parse.
   */
  private val parserFactory = CommandParserFactory()
  @Autowired
  lateinit var issueIdEncoder: IssueIdEncoder
  // Per-thread suggestion limit, overridden for the duration of a suggest call
  private val _suggestLimit = object : ThreadLocal<Int>() {
    // The default value, which suggest also restores when it finishes.
    override fun initialValue(): Int = 15
  }

  /**
   * Null and "" both become " ", so the parser always gets at least one character; a blank string
   * such as "  " is passed through unchanged.
   */
  private fun String?.orSpace() = if (this.isNullOrEmpty()) " " else this

  override fun parse(command: String?, context: ICommandContext): ICommandList {
    // The prefix tree data is available only within this read block; the untyped result is cast to
    // ICommandList.
    return prefixTrees.read { data: IPrefixTreesData ->
      parserFactory.create().parse(data, command.orSpace(), context)
    } as ICommandList
  }

  fun parse(command: String?, issue: XdIssue): ICommandList {
    // Builds the same context as execute: the logged-in user, with only this issue selected.
    val context = contextFactory.createCommandContext(loggedInUser)
    context.selectedIssues = listOf(issue)
    return parse(command, context)
  }

  fun createCommandFromIssue(issue: XdIssue): Iterable<String> {
    return IssueDisassembler(issue).getCommands()
  }

  override fun suggest(commandList: ICommandList, caret: Int, maxSuggestions: Int): Iterable<SuggestItem> {
    // Lets suggestLimit report maxSuggestions, for example 5 instead of 15, while getSuggestions
    // runs on this thread.
    _suggestLimit.set(maxSuggestions)
    try {
      return prefixTrees.read { data: IPrefixTreesData ->
        commandList.getSuggestions(caret).take(maxSuggestions).toList()
      } as Iterable<SuggestItem>
    } finally {
      // Resets to 15 even if suggesting throws, rather than to whatever value was set before.
      _suggestLimit.set(15)
    }
  }

  override fun decodeIssues(issueIds: String?): Iterable<Entity> = issueIdEncoder.toIssues(issueIds)

  /**
   * The older form: the issue as a store entity and the comment's group by name.
   */
  override fun execute(issue: Entity, command: String?, comment: String?, groupName: String?, silent: Boolean): ICommandList {
    // A null name means no group; an unknown name throws before the command is parsed.
    val group = groupName?.let { XdUserGroup.findByName(it) ?: throw IllegalArgumentException("Unknown permitted group $it") }
    return execute(issue.toXd<XdIssue>(), command, comment, group, silent)
  }

  fun execute(issue: XdIssue, command: String?): ICommandList {
    return execute(issue, command, null, null, false)
  }

  fun execute(issue: XdIssue, command: String?, comment: String?, group: XdUserGroup?, silent: Boolean): ICommandList {
    val context = contextFactory.createCommandContext(loggedInUser)
    context.selectedIssues = listOf(issue)
    val commandList = parse(command.orSpace(), context)

    // An invalid command throws before anything runs. The message gives the whole command, then
    // one line per erroneous part, each HTML-escaped.
    if (commandList.hasErrors()) {
      val errors = CompositeLocalizationObject()
      val newLine = IdentityLocalizationObject("\n")
      errors.append(LocalizationObject("Issue.Command_{0}_is_invalid", StringEscapeUtils.escapeHtml4(command.orSpace())))
      errors.append(newLine)
      commandList.commands
        .filter { it.isError }
        .forEach {
          // it.text is the erroneous part's own text, escaped the same way as the whole command.
          errors.append(LocalizationObject("Issue.Unknown_command_{0}", StringEscapeUtils.escapeHtml4(it.text)))
          errors.append(newLine)
        }
      throw LocalizedLogicException(errors)
    }

    // A whitespace-only comment is ignored, and so is any comment when the command deletes the
    // issue.
    if (comment != null && !comment.isBlank() && !commandList.hasDeleteIssueCommand()) {
      // listOfNotNull gives an empty group list when no group was passed.
      val commentExecutor = AddCommentCommandExecutor(comment, listOfNotNull(group), null)
      // Added to the parsed list so that the comment runs in the same execute call as the other
      // commands.
      commandList.addCommand(OneCellCommand(commandList, CommentCell(), commentExecutor))
    }

    if (silent) {
      // Both execution and flush happen while the marker is set, and the marker is removed
      // afterwards even if either one throws.
      silentApplyEventMarker.use {
        commandList.execute()
        flush()
      }
    } else {
      commandList.execute()
      flush()
    }
    return commandList
  }

  // Keeps the marker set while the closure runs
  private fun <R> EventMarker.use(closure: () -> R): R {
    // Paired with remove in finally, so a throw from the closure cannot leave the marker set.
    add()
    try {
      return closure()
    } finally {
      remove()
    }
  }

  /**
   * Reads this thread's current value, which equals maxSuggestions only while suggest runs on the
   * same thread.
   */
  override val suggestLimit: Int get() = _suggestLimit.get().toInt()
}

/*
 * Holds the mutable state of a parser that reads a tokenized command string from left to right. It
 * matches command types, fields, values, issue IDs, link types and work-item parts against prefix
 * trees, and adds Command objects to a CommandList. The currentToken cursor marks the next unread
 * token. Most try methods match at the cursor, record a cell and advance it, and return false
 * without moving when nothing fits. Create methods turn the gathered cells into a command with an
 * executor and then call reset. Unexpected methods wrap the gathered cells with an error cell and
 * step one token.
 */
package jetbrains.youtrack.commands.impl

import jetbrains.charisma.keyword.charIterableFactory
import jetbrains.charisma.keyword.predefinedFieldStar
import jetbrains.charisma.keyword.predefinedFieldTag
import jetbrains.charisma.keyword.predefinedFieldWork
import jetbrains.charisma.keyword.issue.IssueIdTreeKey
import jetbrains.charisma.parser.CategoryTreeKey
import jetbrains.charisma.parser.date.DatePeriod
import jetbrains.charisma.parser.filter.BaseFieldNode
import jetbrains.youtrack.api.commands.ICell
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.ICommandExecutorFactory
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.context.ICommandContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.api.timeTracking.getTimeTrackingProvider
import jetbrains.youtrack.commands.impl.cell.AbstractCell
import jetbrains.youtrack.commands.impl.cell.AbstractTokensCell
import jetbrains.youtrack.commands.impl.cell.AnyIssueIdCell
import jetbrains.youtrack.commands.impl.cell.CommandTypeCell
import jetbrains.youtrack.commands.impl.cell.EofCell
import jetbrains.youtrack.commands.impl.cell.FieldCell
import jetbrains.youtrack.commands.impl.cell.FieldValueCell
import jetbrains.youtrack.commands.impl.cell.IIssueIdCell
import jetbrains.youtrack.commands.impl.cell.LinkTypeCell
import jetbrains.youtrack.commands.impl.cell.LinkedIssueIdCell
import jetbrains.youtrack.commands.impl.cell.NewTagCell
import jetbrains.youtrack.commands.impl.cell.SpaceCell
import jetbrains.youtrack.commands.impl.cell.UnexpectedCell
import jetbrains.youtrack.commands.impl.cell.UnexpectedEofCell
import jetbrains.youtrack.commands.impl.cell.UnexpectedIssueIdCell
import jetbrains.youtrack.commands.impl.cell.UnexpectedIssueIdEofCell
import jetbrains.youtrack.commands.impl.cell.UnexpectedLinkedIssueIdCell
import jetbrains.youtrack.commands.impl.cell.UnexpectedLinkedIssueIdEofCell
import jetbrains.youtrack.commands.impl.cell.UnexpectedWorkItemDateOrDurationCell
import jetbrains.youtrack.commands.impl.cell.UnexpectedWorkItemDateOrDurationEofCell
import jetbrains.youtrack.commands.impl.cell.WorkItemDateOrDurationCell
import jetbrains.youtrack.commands.impl.cell.WorkItemDescriptionCell
import jetbrains.youtrack.commands.impl.cell.WorkTypeCell
import jetbrains.youtrack.commands.impl.command.OneCellCommand
import jetbrains.youtrack.commands.impl.executor.AddCommentCommandExecutor
import jetbrains.youtrack.commands.impl.executor.AddNewTagCommandExecutor
import jetbrains.youtrack.commands.impl.executor.CompositeCommandExecutorFactory
import jetbrains.youtrack.commands.impl.executor.DeleteIssueCommandExecutor
import jetbrains.youtrack.commands.impl.executor.LinkCommandExecutor
import jetbrains.youtrack.commands.impl.executor.ProjectSpecificCommandExecutorFactory
import jetbrains.youtrack.commands.impl.executor.RemoveLinkCommandExecutor
import jetbrains.youtrack.commands.impl.executor.UnvoteIssueCommandExecutor
import jetbrains.youtrack.commands.impl.executor.VoteIssueCommandExecutor
import jetbrains.youtrack.commands.impl.type.CommandType
import jetbrains.youtrack.commands.impl.type.LinkCommand
import jetbrains.youtrack.commands.impl.type.PredefinedCommand
import jetbrains.youtrack.commands.plugin.commandTreeKey
import jetbrains.youtrack.commands.predicate.FieldPredicate
import jetbrains.youtrack.commands.predicate.FieldValuePredicate
import jetbrains.youtrack.commands.predicate.HasIssuePermissionPredicate
import jetbrains.youtrack.commands.predicate.ProjectSpecificFieldsPredicate
import jetbrains.youtrack.commands.predicate.ProjectSpecificValuesPredicate
import jetbrains.youtrack.core.l10n.getLocalizer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.parser.api.IPredicate
import jetbrains.youtrack.parser.api.IPrefixTreesData
import jetbrains.youtrack.parser.api.IWord
import jetbrains.youtrack.parser.api.PrefixIterable
import jetbrains.youtrack.parser.api.PrefixIterableKey
import jetbrains.youtrack.parser.api.WordType
import jetbrains.youtrack.parser.impl.WordStringUtil
import jetbrains.youtrack.spring.runtime.ServiceLocator

import kotlinx.dnq.XdEntity

import org.joda.time.Period

/**
 * Each instance parses one command string: the constructor splits it into tokens and creates the
 * CommandList that receives every command built here.
 */
@Suppress("UNCHECKED_CAST")
class CommandParserData(private val prefixData: IPrefixTreesData, val context: ICommandContext, command: String) {
  /**
   * Command type recognized for the current command; cleared by reset and replaced by the inner
   * command in tryCompositeCommandType.
   */
  var commandType: PredefinedCommand? = null
  /**
   * Fields the current command applies to. More than one entry comes from a name matched in
   * several projects, and then executors are created with no single field.
   */
  private var filterField: List<IField>? = null
  var linkType: LinkCommand? = null
  var commandFactory: ICommandExecutorFactory? = null
  /**
   * These cells record where each recognized part lies in the token list; they are passed, nulls
   * included, into the Command built for the current command.
   */
  private var commandTypeCell: ICell? = null
  private var fieldCell: ICell? = null
  var fieldValueCell: ICell? = null
  private var linkTypeCell: ICell? = null
  private var issueIdCell: IIssueIdCell? = null
  /**
   * Set by createNewTagCommand and by createCommand through isAddTag; reset does not clear it, so
   * it reflects the last command built.
   */
  var hasAddTagCommandAtTheEnd: Boolean = false
  /**
   * Words of the command text with spaces as their own tokens, which the separator checks depend
   * on.
   */
  val tokens: List<IWord>
  val commandList: CommandList
  /**
   * Index of the next token to read; it can run past tokens.size, which the unexpected methods
   * treat as end of input.
   */
  var currentToken: Int = 0
  private val categoryTreeKey: CategoryTreeKey
  private val dateTimeTreeKey: PrefixIterableKey<*>
  private val datePeriodTreeKey: PrefixIterableKey<*>
  private val relativeDateTreeKey: PrefixIterableKey<*>
  private val workTypesTreeKey: PrefixIterableKey<*>
  private val issueIdTreeKey: IssueIdTreeKey
  private val periodTreeKey: PrefixIterableKey<*>
  var workType: XdEntity? = null
  /**
   * Minutes of work; set by processWorkItemPeriod right before createAddWorkItemCommand
   * dereferences it with !!.
   */
  private var workDuration: Int? = null
  /**
   * Epoch milliseconds of the work item; holds the time of construction or reset until
   * processWorkItemDate overrides it.
   */
  private var workDate: Long = 0
  var workTypeCell: ICell? = null
  private var workDurationCell: ICell? = null
  private var workDateCell: ICell? = null

  /**
   * These predicate getters build a new instance on every access, so each one sees the current
   * commandType and filterField.
   */
  private val singleFieldKeywordPredicate: FieldValuePredicate
    get() = FieldValuePredicate(context, commandType, filterField?.firstOrNull())

  private val singleFieldPredicate: FieldPredicate
    get() = FieldPredicate(context, commandType)

  private val hasIssuePermissionPredicate: IPredicate
    get() = HasIssuePermissionPredicate()

  private val commandsTree: PrefixIterable<CommandType>
    get() = prefixData.getTree(commandTreeKey)

  private val categoryTree: PrefixIterable<BaseFieldNode<*>>
    get() = prefixData.getTree(categoryTreeKey)

  /**
   * Tree keys are looked up by bean name once per parser; the work date starts at the current
   * time.
   */
  init {
    this.tokens = WordStringUtil.toWords(command)
    this.commandList = CommandList(command, this.tokens, prefixData, context)
    this.categoryTreeKey = ServiceLocator.getBean("categoryTreeKey") as CategoryTreeKey
    this.dateTimeTreeKey = ServiceLocator.getBean("dateTimeTreeKey") as PrefixIterableKey<*>
    this.datePeriodTreeKey = ServiceLocator.getBean("datePeriodTreeKey") as PrefixIterableKey<*>
    this.relativeDateTreeKey = ServiceLocator.getBean("relativeDateTreeKey") as PrefixIterableKey<*>
    this.workTypesTreeKey = ServiceLocator.getBean("workTypesTreeKey") as PrefixIterableKey<*>
    this.issueIdTreeKey = ServiceLocator.getBean("issueIdTreeKey") as IssueIdTreeKey
    this.periodTreeKey = ServiceLocator.getBean("periodTreeKey") as PrefixIterableKey<*>
    this.workDate = System.currentTimeMillis()
  }

  /**
   * Clears the per-command state once a command is built, so the next one starts empty; tokens,
   * commandList, currentToken and hasAddTagCommandAtTheEnd are left unchanged.
   */
  fun reset() {
    this.commandType = null
    this.filterField = null
    this.commandFactory = null
    this.linkType = null
    this.commandTypeCell = null
    this.fieldCell = null
    this.fieldValueCell = null
    this.linkTypeCell = null
    this.issueIdCell = null

    this.workType = null
    this.workDate = System.currentTimeMillis()
    this.workDuration = null
    this.workTypeCell = null
    this.workDateCell = null
    this.workDurationCell = null
  }

  /**
   * Reports a token that starts no known command. A run of such tokens becomes one error: when the
   * last cell is already an UnexpectedCell it is extended with oneMoreToken, and no new command is
   * added. The cursor always moves one token.
   */
  internal fun unexpectedEverything() {
    val lastCell = commandList.lastCell

    if (lastCell is UnexpectedCell) {
      lastCell.oneMoreToken
    } else {
      commandList.addCommand(
        Command(
          commandList,
          null,
          *arrayOf(
            createUnexpectedCell(getLocalizer().localizedMsg("CommandParser.unknown_command"))
          )
        )
      )
    }

    ++currentToken
  }

  /**
   * Same pattern as unexpectedEverything, but the error keeps the command type and link type cells
   * already matched.
   */
  internal fun unexpectedFieldOrValue() {

    val lastCell = commandList.lastCell

    if (lastCell is UnexpectedCell) {
      lastCell.oneMoreToken
    } else {
      commandList.addCommand(
        Command(
          commandList,
          null,
          *arrayOf(
            commandTypeCell,
            linkTypeCell,
            createUnexpectedCell(getLocalizer().localizedMsg("CommandParser.field_name_or_field_value_expected"))
          )
        )
      )
    }

    ++currentToken
  }

  /**
   * Chooses the hint for a value that did not parse. For star and unstar, the hint depends on the
   * watcher-update permission, and filterField is also narrowed to the star field. Otherwise the
   * first filter field supplies its own message, and there is no message when no field is set.
   */
  internal fun unexpectedValueForField() {
    val whatIsExpected: String
    if (isStarUnstar()) {
      filterField = listOf(predefinedFieldStar)
      if (context.canUpdateWatchers) {
        whatIsExpected = getLocalizer().localizedMsg("CommandParser.User_login_expected")
      } else {
        whatIsExpected = getLocalizer().localizedMsg("CommandParser.You_have_no_permissions_to_update_issue_watchers")
      }
    } else {
      val field = filterField?.firstOrNull()
      whatIsExpected = field?.getValueRequiredMessage(commandType?.predefinedCommandType) ?: ""
    }

    val lastCell = commandList.lastCell
    if (lastCell is UnexpectedCell) {
      lastCell.oneMoreToken
    } else {
      val command = Command(
        commandList,
        null,
        *arrayOf(
          commandTypeCell,
          linkTypeCell,
          fieldCell,
          fieldValueCell,
          createUnexpectedCell(whatIsExpected)
        )
      )
      commandList.addCommand(command)
    }

    ++currentToken
  }

  /**
   * At end of input, an EOF cell is placed at the last token and its end offset, or offset 0 when
   * there are no tokens. Otherwise a trailing UnexpectedIssueIdCell is extended; errorCell then
   * stays null and no command is added.
   */
  internal fun unexpectedLinkedIssueId() {
    var errorCell: AbstractCell? = null

    if (currentToken >= tokens.size) {
      errorCell = UnexpectedLinkedIssueIdEofCell(
        tokens.size - 1,
        tokens.lastOrNull()?.endOffset ?: 0,
        linkType,
        filterField,
        getLocalizer().localizedMsg("CommandParser.issue_id_expected")
      )
    } else {
      val lastCell = commandList.lastCell
      if (lastCell is UnexpectedIssueIdCell) {
        lastCell.oneMoreToken
      } else {
        errorCell =
          UnexpectedLinkedIssueIdCell(
            currentToken,
            linkType,
            filterField,
            getLocalizer().localizedMsg("CommandParser.issue_id_expected")
          )
      }
    }

    if (errorCell != null) {
      val command = Command(
        commandList,
        null,
        *arrayOf(
          commandTypeCell,
          linkTypeCell,
          fieldCell,
          fieldValueCell,
          errorCell
        )
      )

      commandList.addCommand(command)
    }

    ++currentToken
  }

  /**
   * Returns the end-of-input variant when the cursor is past the tokens. Otherwise the cell takes
   * the type and field from addForFieldAndType, so the context before the error is kept.
   */
  private fun createUnexpectedCell(whatIsExpected: String): AbstractCell {
    var errorCell: AbstractCell? = null

    if (currentToken >= tokens.size) {
      errorCell = UnexpectedEofCell(
        tokens.size - 1,
        tokens.lastOrNull()?.endOffset?:0,
        commandType,
        filterField,
        whatIsExpected
      )
    } else {
      val (type, addForField) = addForFieldAndType
      errorCell =
        UnexpectedCell(currentToken, commandType, filterField, whatIsExpected, type, addForField)
    }
    return errorCell
  }

  /**
   * Like unexpectedLinkedIssueId, but the error cell carries no link type.
   */
  internal fun unexpectedIssueId() {
    var errorCell: AbstractCell? = null

    if (currentToken >= tokens.size) {
      errorCell = UnexpectedIssueIdEofCell(
        tokens.size - 1,
        tokens.lastOrNull()?.endOffset?:0,
        filterField,
        getLocalizer().localizedMsg("CommandParser.issue_id_expected")
      )
    } else {
      val lastCell = commandList.lastCell
      if (lastCell is UnexpectedIssueIdCell) {
        lastCell.oneMoreToken
      } else {
        errorCell =
          UnexpectedIssueIdCell(
            currentToken,
            filterField,
            getLocalizer().localizedMsg("CommandParser.issue_id_expected")
          )
      }
    }

    if (errorCell != null) {
      val command = Command(
        commandList,
        null,
        *arrayOf(commandTypeCell, linkTypeCell, fieldCell, fieldValueCell, errorCell)
      )

      commandList.addCommand(command)
    }

    ++currentToken
  }

  /**
   * The three wrappers differ only in their message and in the trees handed to the error cell: all
   * work-field trees, the date and period trees, or the period tree alone.
   */
  internal fun unexpectedWorkTypeOrDateOrPeriod() {
    unexpectedWorkDateOrPeriod(getLocalizer().localizedMsg("CommandParser.Work_item_type_date_or_period_is_expected"),
                               predefinedFieldWork.getCommandTreeKeys(context))
  }

  internal fun unexpectedWorkDateOrPeriod() {
    unexpectedWorkDateOrPeriod(getLocalizer().localizedMsg("CommandParser.Work_item_date_or_period_is_expected"),
                               listOf(dateTimeTreeKey, datePeriodTreeKey, relativeDateTreeKey, periodTreeKey))
  }

  internal fun unexpectedWorkPeriod() {
    unexpectedWorkDateOrPeriod(getLocalizer().localizedMsg("CommandParser.Work_item_period_is_expected"),
                               listOf(periodTreeKey))
  }

  /**
   * The error command keeps the work-type, date and duration cells matched so far; unlike the
   * field-value errors, it leaves out fieldValueCell.
   */
  private fun unexpectedWorkDateOrPeriod(expected: String, trees: Iterable<PrefixIterableKey<*>>) {
    var errorCell: AbstractCell? = null

    if (currentToken >= tokens.size) {
      errorCell = UnexpectedWorkItemDateOrDurationEofCell(
        tokens.size - 1,
        tokens.lastOrNull()?.endOffset?:0,
        expected,
        trees
      )
    } else {
      val lastCell = commandList.lastCell
      if (lastCell is UnexpectedCell) {
        lastCell.oneMoreToken
      } else {
        errorCell =
          UnexpectedWorkItemDateOrDurationCell(currentToken, expected, trees)
      }
    }

    if (errorCell != null) {
      val command = Command(
        commandList,
        null,
        *arrayOf(
          commandTypeCell,
          linkTypeCell,
          fieldCell,
          workTypeCell,
          workDateCell,
          workDurationCell,
          errorCell
        )
      )

      commandList.addCommand(command)
    }

    ++currentToken
  }

  /**
   * Records a separator token. After an error the space is absorbed into the UnexpectedCell;
   * otherwise it becomes a one-cell command carrying the preceding command type and field.
   */
  internal fun createSpace() {

    val lastCell = commandList.lastCell
    if (lastCell is UnexpectedCell) {
      lastCell.oneMoreToken
    } else {
      val (type, addForField) = addForFieldAndType
      val sc = SpaceCell(currentToken, commandType, filterField, type, addForField)
      val c = OneCellCommand(commandList, sc, null)
      commandList.addCommand(c)
    }

    ++currentToken
  }

  /**
   * Reads the type and first field of the last cell in commandList. When that cell is a SpaceCell
   * with no field of its own, its addForField is used instead, so a field passes through any run
   * of spaces. Returns (null, null) when the last cell is not an AbstractTokensCell.
   */
  private val addForFieldAndType: Pair<PredefinedCommand?, IField?>
    get() {
      val cell = commandList.lastCell
      var addForField: IField? = null
      var type: PredefinedCommand? = null
      if (cell is AbstractTokensCell) {
        addForField = cell.field?.firstOrNull()
        type = cell.commandType
        if (addForField == null && cell is SpaceCell) {
          addForField = cell.addForField
          type = cell.commandType
        }
      }
      return Pair(type, addForField)
    }

  /**
   * Matches the longest command-type phrase at the cursor and looks only at the first value there.
   * A PredefinedCommand sets commandType and a LinkCommand sets linkType; otherwise the cursor
   * stays and false is returned. Cells end at index - 1 because deepestValue returns the index
   * after the match.
   */
  fun tryCommandType(): Boolean {
    val (types, index) = commandsTree.deepestValue(tokens, currentToken)
    val ct = types?.first()

    if (ct is PredefinedCommand) {
      commandType = ct
      commandTypeCell = CommandTypeCell(currentToken, index - 1, ct)
      currentToken = index
      return true
    }

    if (ct is LinkCommand) {
      linkType = ct
      linkTypeCell = LinkTypeCell(currentToken, index - 1)
      currentToken = index
      return true
    }

    return false
  }

  /**
   * Matches a work type through the time-tracking predicate; the cell is stored in fieldValueCell,
   * not in workTypeCell.
   */
  internal fun tryWorkItemType(): Boolean {
    val value = getFieldValueIfExists(
      listOf(workTypesTreeKey),
      getTimeTrackingProvider().createWorkTypeFieldValuePredicate(context, true)
    ) ?: return false

    val (factory, index) = value
    commandFactory = factory
    fieldValueCell = WorkTypeCell(currentToken, index - 1, listOf(workTypesTreeKey))
    currentToken = index
    return true
  }

  /**
   * Accepts a date, date period, relative date or period, whereas tryWorkDurationValue accepts
   * only a period.
   */
  internal fun tryWorkDateOrDurationValue(): Boolean {
    return tryWorkDurationFieldValue(
      listOf(
        dateTimeTreeKey, datePeriodTreeKey, relativeDateTreeKey, periodTreeKey
      )
    )
  }

  internal fun tryWorkDurationValue(): Boolean {
    return tryWorkDurationFieldValue(listOf(periodTreeKey))
  }

  private fun tryWorkDurationFieldValue(trees: Iterable<PrefixIterableKey<*>>): Boolean {
    val (fieldValue, index) = getFieldValueIfExists(trees, null) ?: return false

    workItemFieldValueFound(fieldValue, index, trees)
    return true
  }

  /**
   * Expects the stored factory to be an IFieldValue holding a Period, as a period-tree match
   * gives. The work item is built immediately, so only a date processed earlier reaches it.
   */
  internal fun processWorkItemPeriod() {
    workDurationCell = fieldValueCell
    val period = (commandFactory !! as IFieldValue<*>).getFieldValue() as Period
    workDuration = getTimeTrackingProvider().getMinutes(period)
    createAddWorkItemCommand()
  }

  /**
   * Only the start of the matched DatePeriod becomes the work date.
   */
  internal fun processWorkItemDate() {
    workDateCell = fieldValueCell
    val datePeriod = (commandFactory !! as IFieldValue<*>).getFieldValue() as DatePeriod
    workDate = datePeriod.from
  }

  private fun workItemFieldValueFound(fieldValue: ICommandExecutorFactory, index: Int, trees: Iterable<PrefixIterableKey<*>>) {
    commandFactory = fieldValue
    fieldValueCell = WorkItemDateOrDurationCell(currentToken, index - 1, trees)
    currentToken = index
  }

  /**
   * Looks for both a field name and a value at the cursor. The field is preferred when no value
   * matched or when the field reaches at least as far: a field ending at index 5 beats a value
   * ending at 5 but loses to one ending at 6. If the field is not bounded by separators, the value
   * is tried next.
   */
  fun tryFieldNameOrFieldValue(): Boolean {
    val field = getFieldsIfExist()
    val fieldValue = getFieldValueIfExists(null)

    if (fieldValue == null || field.second >= fieldValue.second) {
      val fieldNode = field.first
      if (fieldNode != null && isFieldValueSeparatorEnclosed(currentToken, field.second)) {
        fieldsFound(fieldNode, field.second)
        return true
      }
    }

    return if (fieldValue != null && isFieldValueSeparatorEnclosed(currentToken, fieldValue.second)) {
      fieldValueFound(fieldValue.first, fieldValue.second)
      true
    } else false
  }

  /**
   * Tries three matches in order: values shared by several filter fields, a single value for the
   * first filter field (or for any field when none is set), and that field's project-specific
   * values. The first match bounded by separators wins.
   */
  internal fun tryFieldValue(): Boolean {
    if (filterField != null && filterField !!.size > 1) {
      val values = getFieldValuesIfExist(filterField !!)
      if (values != null && isFieldValueSeparatorEnclosed(currentToken, values.second)) {
        projectSpecificValuesFound(values.first, values.second)
        return true
      }
    }

    val field = filterField?.firstOrNull()
    val pair = getFieldValueIfExists(field)
    if (pair != null && isFieldValueSeparatorEnclosed(currentToken, pair.second)) {
      fieldValueFound(pair.first, pair.second)
      return true
    }

    if (field == null) {
      return false
    }

    val (list, index) = getProjectSpecificFieldValuesIfExist(field) ?: return false
    if (isFieldValueSeparatorEnclosed(currentToken, index)) {
      projectSpecificValuesFound(list, index)
      return true
    }

    return false
  }

  /**
   * Unlike tryCommandType, this ignores PredefinedCommand matches. It returns true whenever a link
   * type is already recorded, even if nothing matched at the cursor.
   */
  internal fun tryLinkType(): Boolean {
    val (commandTypes, index) = commandsTree.deepestValue(tokens, currentToken)
    val ct = commandTypes?.firstOrNull()

    if (ct is LinkCommand) {
      linkType = ct
      linkTypeCell = LinkTypeCell(currentToken, index - 1)
      currentToken = index
    }

    return linkType != null
  }

  fun tryCommentCommandType(): Boolean {
    if (commandType?.predefinedCommandType === PredefinedCommandType.comment) {
      createCommentCommand()
      return true
    }

    return false
  }

  fun tryDeleteCommandType(): Boolean {
    if (commandType?.predefinedCommandType === PredefinedCommandType.delete) {
      createCommandFromExecutor(DeleteIssueCommandExecutor())
      return true
    }

    return false
  }

  /**
   * With linked set and a link type known, the cell also carries the link prototype and direction;
   * otherwise a plain issue cell is made. Only the first issue found is used.
   */
  internal fun tryIssueId(linked: Boolean): Boolean {
    val (issues, index) = tryIssueIdOrUrl()

    val issueFieldValue = issues?.firstOrNull()

    if (issueFieldValue != null) {
      val endToken = index - 1

      if (linkType != null && linked) {
        issueIdCell =
          LinkedIssueIdCell(
            currentToken, endToken, issueFieldValue, linkType !!.linkPrototype, linkType !!.outward
          )
      } else {
        issueIdCell =
          AnyIssueIdCell(currentToken, endToken, issueFieldValue)
      }

      currentToken = index
      return true
    }

    return false
  }

  /**
   * Reads tokens[currentToken], so the cursor must lie inside the token list. When no ID matches
   * and the token is http or https, the search restarts two tokens after the first issue token
   * ahead. With the cursor at 4 and issue at 9, aheadToken is 5 and the search starts at 11.
   */
  private fun tryIssueIdOrUrl(): Pair<List<IFieldValue<XdIssue>>?, Int> {
    val tree = prefixData.getTree(issueIdTreeKey)
    val (issues, index) = tree.deepestValue(tokens, currentToken, hasIssuePermissionPredicate)

    if ((issues == null || issues.isEmpty())
      && (tokens[currentToken].word == "https" || tokens[currentToken].word == "http")
    ) {
      val aheadToken = tokens.drop(currentToken).indexOfFirst { it.word == "issue" }
      val issueIdStart = aheadToken + currentToken + 2

      if (aheadToken > -1 && issueIdStart < tokens.size) {
        return tree.deepestValue(tokens, issueIdStart, hasIssuePermissionPredicate)
      }
    }

    return issues to index
  }

  /**
   * Replaces a composite type with its inner command, and uses its category, when present, as the
   * filter field. The cursor does not move; it returns false for non-composite types or when there
   * is no inner command.
   */
  internal fun tryCompositeCommandType(): Boolean {
    val type = commandType ?: return false

    val predefinedCommandType = type.predefinedCommandType

    if (predefinedCommandType.isComposite) {
      val command = predefinedCommandType.command ?: return false
      this.commandType = PredefinedCommand(command)
      filterField = listOfNotNull(predefinedCommandType.category)
      return true
    } else {
      return false
    }
  }

  /**
   * Both vote and plusOne build a vote command from the command type cell alone.
   */
  internal fun tryVoteCommandType(): Boolean {
    val type = commandType ?: return false

    if (type.predefinedCommandType === PredefinedCommandType.vote ||
        type.predefinedCommandType === PredefinedCommandType.plusOne) {
      createCommandFromExecutor(VoteIssueCommandExecutor())
      return true
    } else {
      return false
    }
  }

  /**
   * Without a resolved issue, the command is still added with a null executor, so its cells stay
   * in the list. When an issue is present, linkType must be set because it is read with !!.
   */
  internal fun createRemoveLinkCommand() {
    val id = issueIdCell
    val issue = id?.issue

    val executor = if (issue != null) {
      RemoveLinkCommandExecutor(
        context,
        linkType !!.linkPrototype, linkType !!.outward,
        issue
      )
    } else {
      null
    }

    val c = Command(
      commandList,
      executor,
      *arrayOf(commandTypeCell, linkTypeCell, fieldCell, fieldValueCell, id)
    )

    commandList.addCommand(c)
    reset()
  }

  internal fun tryUnvoteCommandType(): Boolean {
    if (commandType?.predefinedCommandType === PredefinedCommandType.unvote) {
      createCommandFromExecutor(UnvoteIssueCommandExecutor())
      return true
    } else {
      return false
    }
  }

  /**
   * Widens the last command that has an executor into a multi-word tag; commands without an
   * executor are removed from the end first. The tag name is the raw text from that command's last
   * cell through the cursor token, or to the end of the text when the cursor is on or past the
   * last token. A last cell at token 2 and the cursor at 4 give tokens 2 to 4, with spaces.
   */
  fun updateLastTagCommand() {

    while (commandList.lastCell !!.command !!.commandExecutor == null) {
      commandList.removeCommand(commandList.lastCell !!.command)
    }

    val lastCommand = commandList.lastCell !!.command !!
    val lastCell = lastCommand.lastCell !!
    val startToken = lastCell.startToken

    val endStringPosition = if (currentToken < tokens.size - 1) {
      tokens[currentToken].endOffset
    } else {
      commandList.text.length
    }

    val tagName = commandList.text.substring(
      tokens[startToken].startOffset,
      endStringPosition
    )
    val executor = AddNewTagCommandExecutor(tagName)

    // The command type comes from the first cell of the replaced command and defaults to add.
    val firstCell = lastCommand.cells.firstOrNull() as? AbstractTokensCell
    val commandType = firstCell?.commandType
      ?: PredefinedCommand(PredefinedCommandType.add)

    val commandExecutor = lastCommand.commandExecutor !!
    val newCell = FieldValueCell(
      startToken,
      currentToken,
      commandType,
      listOf(commandExecutor.field).filterNotNull()
    )

    // The cells are copied and only the last one is replaced by a cell spanning the whole tag;
    // then the old command is swapped for the new one.
    val cells = lastCommand.cells.toList().toTypedArray()
    cells[cells.size - 1] = newCell

    val newCommand = Command(commandList, executor, *cells)
    commandList.removeCommand(lastCommand)
    commandList.addCommand(newCommand)
    reset()
    ++currentToken
  }

  /**
   * Builds an add-tag command named by the single token at the cursor, and marks that the list now
   * ends with a tag addition.
   */
  internal fun createNewTagCommand() {

    hasAddTagCommandAtTheEnd = true

    val tagName = commandList.text
      .substring(tokens[currentToken].startOffset, tokens[currentToken].endOffset)
    val executor = AddNewTagCommandExecutor(tagName)

    val cell =
      NewTagCell(
        currentToken,
        currentToken,
        commandType,
        filterField?.firstOrNull()
      )

    val c = Command(
      commandList,
      executor,
      *arrayOf(commandTypeCell, linkTypeCell, fieldCell, cell)
    )

    commandList.addCommand(c)
    reset()
    ++currentToken
  }

  /**
   * Walks the tree one token at a time from start up to end (exclusive), stopping at the first
   * token the tree cannot follow. It keeps the values at the deepest position where the predicate
   * left any, and returns them with the index after that token. If values exist after tokens 3 and
   * 5, it returns those at 5 with index 6; with none, it returns null and start.
   */
  private fun <T> PrefixIterable<T>.deepestValue(
    tokens: List<IWord>, start: Int,
    predicate: IPredicate? = null, end: Int = tokens.size
  ): Pair<List<T>?, Int> {
    var lastValues: Iterator<T>? = null
    var lastValueIndex = - 1

    val prefixIterator = prefixIterator()

    for (i in start until end) {
      if (! prefixIterator.move(charIterableFactory.createCharSequenceIterable(tokens[i].word))) {
        break
      }

      val values = prefixIterator.getValues(predicate).iterator()
      if (values.hasNext()) {
        lastValues = values
        lastValueIndex = i
      }
    }

    val values = lastValues ?: return null to start
    val result = mutableListOf<T>()
    while (values.hasNext()) {
      result.add(values.next())
    }

    return result to lastValueIndex + 1
  }

  /**
   * Groups the fields under each of their command tree keys, so a key shared by several fields is
   * searched once with all of them.
   */
  private fun getFieldValuesIfExist(fields: List<IField>): Pair<List<ProjectSpecificCommandExecutorFactory>, Int>? {
    val keyToFields = hashMapOf<PrefixIterableKey<*>, HashSet<IField>>()
    for (field in fields) {
      for (key in field.getCommandTreeKeys(context)) {
        keyToFields.getOrPut(key) { hashSetOf() }.add(field)
      }
    }

    return getMultipleValuesIfExist(keyToFields)
  }

  /**
   * With no field, every filter tree is searched.
   */
  private fun getFieldValueIfExists(field: IField?): Pair<ICommandExecutorFactory, Int>? {
    return getFieldValueIfExists(
      field?.getCommandTreeKeys(context) ?: prefixData.filterTreeKeys,
      singleFieldKeywordPredicate
    )
  }

  /**
   * Returns null for fields without project-specific values; otherwise each of the field's tree
   * keys maps to that field alone.
   */
  private fun getProjectSpecificFieldValuesIfExist(field: IField): Pair<List<ProjectSpecificCommandExecutorFactory>, Int>? {
    if (! field.hasProjectSpecificValues) {
      return null
    }

    val treeKeys = field.getCommandTreeKeys(context)
    return getMultipleValuesIfExist(treeKeys.associateBy({ it }, { setOf(field) }))
  }

  /**
   * Searches each tree with one shared predicate whose fields are swapped per key. The first match
   * sets the end bound; later trees are cut off at it and count only when they end at the same
   * index. The factories the predicate gathered are returned only if it reports that every project
   * matched.
   */
  private fun getMultipleValuesIfExist(treeKeys: Map<PrefixIterableKey<*>, Set<IField>>): Pair<List<ProjectSpecificCommandExecutorFactory>, Int>? {
    val predicate = ProjectSpecificValuesPredicate(
      context,
      commandType,
      emptyList(),
      false,
      true
    )
    var to: Int? = null

    for ((key, value) in treeKeys) {
      predicate.fields = value
      val (values, index) = prefixData.getTree(key)
        .deepestValue(
          tokens,
          currentToken,
          predicate,
          to ?: tokens.size
        )

      if ((values != null && values.isNotEmpty()) && (to == null || index == to)) {
        to = index
      }
    }

    return if (predicate.allProjectsMatched && to != null) {
      predicate.projectSpecificFactories to to
    } else null
  }

  /**
   * Searches every tree and keeps the match that reaches furthest; on a tie the earlier tree wins,
   * because the index must be strictly greater. Matches ending at 5 and then 7 give the second
   * one. Values that are not ICommandExecutorFactory are skipped, and null means nothing went past
   * the cursor.
   */
  private fun getFieldValueIfExists(
    treeKeys: Iterable<PrefixIterableKey<*>>,
    predicate: IPredicate?
  ): Pair<ICommandExecutorFactory, Int>? {
    var longest = currentToken
    var global: ICommandExecutorFactory? = null

    for (treeKey in treeKeys) {
      val tree = prefixData.getTree(treeKey)
      val (fieldValues, index) = tree.deepestValue(tokens, currentToken, predicate)
      val fieldValue = fieldValues?.firstOrNull()

      if (fieldValue is ICommandExecutorFactory && index > longest) {
        global = fieldValue
        longest = index
      }
    }

    return if (global != null) {
      global to longest
    }
    else null

  }

  /**
   * Same as createRemoveLinkCommand, but with a link executor and the link type passed in.
   */
  internal fun createLinkCommand(linkType: LinkCommand) {
    val id = issueIdCell
    val issue = id?.issue

    val executor = if (issue != null) {
      LinkCommandExecutor(context, linkType.linkPrototype, linkType.outward, issue)
    } else {
      null
    }

    val c = Command(
      commandList,
      executor,
      *arrayOf(commandTypeCell, linkTypeCell, fieldCell, fieldValueCell, issueIdCell)
    )

    commandList.addCommand(c)
    reset()
  }

  /**
   * The description is the rest of the text from the cursor, trimmed, or null at end of input. Its
   * cell runs from the first token with a non-blank word to the last token, and when that cell
   * exists, all remaining tokens are consumed. Unlike the other builders, this one does not call
   * reset.
   */
  private fun createAddWorkItemCommand() {
    val description = if (currentToken < tokens.size) commandList.text
      .substring(tokens[currentToken].startOffset).trim()
    else
      null

    val executor =
      getTimeTrackingProvider().createWorkItemCommandExecutor(workType, workDate, workDuration!!, description)
    var descriptionCell: WorkItemDescriptionCell? = null

    if (currentToken < tokens.size) {
      var firstDescriptionToken = currentToken
      while (firstDescriptionToken < tokens.size) {
        val word = tokens[firstDescriptionToken].word
        if (word != null && ! word.isBlank()) {
          break
        }
        firstDescriptionToken++

      }
      if (firstDescriptionToken != tokens.size) {
        descriptionCell =
          WorkItemDescriptionCell(firstDescriptionToken, tokens.size - 1)
      }
    }

    val c = AddWorkItemCommand(
      commandList,
      executor,
      *arrayOf(commandTypeCell, fieldCell, workTypeCell, workDateCell, workDurationCell, descriptionCell)
    )

    commandList.addCommand(c)
    if (descriptionCell != null) {
      currentToken = tokens.size
    }
  }

  /**
   * Builds a command made of the command type cell alone, as used for delete, vote and unvote.
   */
  private fun createCommandFromExecutor(executor: ICommandExecutor) {
    val c = Command(commandList, executor, *arrayOf(commandTypeCell))
    commandList.addCommand(c)
    reset()
  }

  internal fun createEof() {
    commandList.addCommand(Command(commandList, null, *arrayOf(createEofCell())))
    ++currentToken
  }

  /**
   * Placed at the last token and its end offset (0 with no tokens), carrying the type and field of
   * the last cell.
   */
  private fun createEofCell(): AbstractCell {
    val (type, addForField) = addForFieldAndType
    return EofCell(
      tokens.size - 1, tokens.lastOrNull()?.endOffset?:0, type, addForField
    )
  }

  /**
   * First looks for a name valid as a single field and lets prefixData.min choose among the
   * matches. Failing that, it accepts a name matched in several projects only when the predicate
   * reports that all projects matched, and returns every such field. Otherwise the list is null,
   * paired with the index of the last search.
   */
  private fun getFieldsIfExist(): Pair<List<IField>?, Int> {
    val (fieldNodes, index) = categoryTree.deepestValue(
      tokens,
      currentToken, singleFieldPredicate
    )
    val f = prefixData.min(categoryTreeKey, fieldNodes) as BaseFieldNode<*>?

    if (f != null) {
      return listOf(f.field) to index
    }

    val predicate = ProjectSpecificFieldsPredicate(context, commandType)
    val (nodes, idx) = categoryTree.deepestValue(tokens, currentToken, predicate)
    if (nodes != null && nodes.isNotEmpty() && predicate.allProjectsMatched) {
      return nodes.map { it.field } to idx
    }

    return null to idx
  }

  /**
   * True when the span has a separator or a text boundary on both sides; endToken is exclusive.
   * For tokens state, :, Open, a value spanning 2 to 3 passes, because token 1 is a colon and 3 is
   * the end.
   */
  private fun isFieldValueSeparatorEnclosed(startToken: Int, endToken: Int): Boolean {
    return (startToken == 0 || isFieldValueSeparator(startToken - 1))
      && (endToken == tokens.size || isFieldValueSeparator(endToken))
  }

  /**
   * A separator is a space token or a colon.
   */
  private fun isFieldValueSeparator(token: Int): Boolean {
    val word = tokens[token]
    return word.type == WordType.SPACE || word.word == COLON
  }

  /**
   * For a single field under add or remove, the factory is taken from the field at once; other
   * command types leave commandFactory unchanged.
   */
  private fun fieldsFound(fields: List<IField>, index: Int) {
    filterField = fields
    fieldCell = FieldCell(currentToken, index - 1, commandType, fields)
    currentToken = index

    if (fields.size == 1) {
      val currentField = fields.first()

      if (commandType?.predefinedCommandType === PredefinedCommandType.add) {
        commandFactory = currentField.getAddValueCommandExecutorFactory(context)
      } else if (commandType?.predefinedCommandType === PredefinedCommandType.remove) {
        commandFactory = currentField.getRemoveValueCommandExecutorFactory(context)
      }
    }
  }

  private fun fieldValueFound(factory: ICommandExecutorFactory, index: Int) {
    commandFactory = factory
    fieldValueCell = FieldValueCell(currentToken, index - 1, commandType, filterField)
    currentToken = index
  }

  /**
   * Several project-specific factories are combined into one composite factory.
   */
  private fun projectSpecificValuesFound(factories: List<ProjectSpecificCommandExecutorFactory>, index: Int) {
    commandFactory = CompositeCommandExecutorFactory(factories)
    fieldValueCell = FieldValueCell(currentToken, index - 1, commandType, filterField)
    currentToken = index
  }

  /**
   * True only when at most one field is set and it is the given one, so a multi-project field list
   * never counts.
   */
  private fun isField(field: IField): Boolean {
    if (filterField == null) {
      return false
    } else {
      return filterField !!.size <= 1 && filterField !!.contains(field)
    }
  }

  internal fun isWorkField(): Boolean {
    return isField(predefinedFieldWork)
  }

  /**
   * True for the star field or for the unstar command type.
   */
  internal fun isStarUnstar(): Boolean {
    if (! isField(predefinedFieldStar)) {
      if (PredefinedCommandType.unstar !== commandType?.predefinedCommandType) {
        return false
      }
    }

    return true
  }

  /**
   * True when the field is the tag field and the command type is unset or add.
   */
  internal fun isAddTag(): Boolean {
    if (commandType != null) {
      if (commandType?.predefinedCommandType !== PredefinedCommandType.add) {
        return false
      }
    }

    return isField(predefinedFieldTag)
  }

  /**
   * Records whether this is a tag addition, and narrows the field to the star field for star and
   * unstar commands before the executor is created.
   */
  fun createCommand(factory: ICommandExecutorFactory) {
    hasAddTagCommandAtTheEnd = isAddTag()

    if (isStarUnstar()) {
      filterField = listOf(predefinedFieldStar)
    }

    val executor = createCommandExecutor(factory)
    val command = Command(
      commandList, executor,
      *arrayOf(commandTypeCell, linkTypeCell, fieldCell, fieldValueCell)
    )

    commandList.addCommand(command)
    reset()
  }

  /**
   * With several filter fields, no field is passed to the factory; otherwise the first field, or
   * null, is passed.
   */
  private fun createCommandExecutor(factory: ICommandExecutorFactory): ICommandExecutor {
    return if ((filterField?.size ?: 0) > 1) {
      factory.create(commandList, commandType?.predefinedCommandType, null, context)
    } else {
      factory.create(
        commandList,
        commandType?.predefinedCommandType,
        filterField?.firstOrNull(),
        context
      )
    }
  }

  /**
   * A comment command uses a fixed executor and keeps all matched cells.
   */
  private fun createCommentCommand() {
    val executor = AddCommentCommandExecutor()
    val command = Command(
      commandList, executor,
      *arrayOf(commandTypeCell, linkTypeCell, fieldCell, fieldValueCell)
    )

    commandList.addCommand(command)
    reset()
  }

  companion object {

    /**
     * Along with space tokens, a colon token counts as a field/value separator.
     */
    const val COLON = ":"
  }
}

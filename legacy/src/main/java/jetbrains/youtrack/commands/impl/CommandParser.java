/*
 * Turns a command string into an ICommandList by running a hand-written state machine over its
 * word tokens. parse sets up the token list and result list, calls token() until the cursor runs
 * past the last token, and finishes with eof(). Each state matches the tokens at the cursor
 * against named prefix trees (commands, CATEGORY, field value trees, ISSUE_ID, WORK_ITEM_TYPES,
 * PERIODS) and takes the deepest match. While a command is being recognised, its cells and pieces
 * sit in the current* fields. When the command is complete or fails, a Command built from those
 * cells is appended to the list, and reset() clears the fields for the next command.
 */
package jetbrains.youtrack.commands.impl;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jetbrains.charisma.smartui.parser.date.DateFieldService;
import jetbrains.charisma.smartui.parser.date.DatePeriod;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode;
import jetbrains.charisma.timeTracking.TimeTrackingProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.commands.ICell;
import jetbrains.youtrack.api.commands.ICommand;
import jetbrains.youtrack.api.commands.ICommandExecutor;
import jetbrains.youtrack.api.commands.ICommandExecutorFactory;
import jetbrains.youtrack.api.commands.ICommandList;
import jetbrains.youtrack.api.commands.ICommandParser;
import jetbrains.youtrack.api.commands.PredefinedCommandType;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.IFieldValue;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.parser.api.CharIterableFactory;
import jetbrains.youtrack.parser.api.IPredicate;
import jetbrains.youtrack.parser.api.IPrefixTreesData;
import jetbrains.youtrack.parser.api.IWord;
import jetbrains.youtrack.parser.api.PrefixIterable;
import jetbrains.youtrack.parser.api.PrefixIterator;
import jetbrains.youtrack.parser.api.PrefixIteratorUtil;
import jetbrains.youtrack.parser.api.WordStringUtil;
import jetbrains.youtrack.parser.api.WordType;
import jetbrains.youtrack.parser.prefixTree.OrPredicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.Period;

/**
 * Parse progress (cursor, state, result list) lives in instance fields that init does not rewind,
 * so each instance is set up for a single parse() call.
 */
public class CommandParser implements ICommandParser {

    /**
     * Separator word allowed between a command type, field name or link type and what follows it.
     * It is compared as a whole token in isColon and isFieldValueSeparator.
     */
    public static final String COLON = ":";
    /**
     * Tree-key list holding only the PERIODS tree. It is used where only a duration may follow, in
     * tryWorkDurationValue and unexpectedWorkPeriod.
     */
    public static final Iterable<String> PERIOD_TREE_KEY_SEQ = ListSequence.fromListAndArray(new ArrayList<String>(), "PERIODS");

    /**
     * Words of the command text, in order, as split by WordStringUtil. Single-space words are real
     * tokens here, so cursor positions count them, and getDeepestValue feeds them to the trees
     * like any other word.
     */
    List<IWord> tokens;
    /**
     * Source of the named prefix trees. init stores the same object in data too, so after init
     * both fields refer to one instance.
     */
    IPrefixTreesData prefixGarden;

    /**
     * Filters candidate field values found in the value trees. It is built in init with a
     * reference to this parser.
     */
    IPredicate keywordPredicate;
    /**
     * Filters candidate field-name nodes from the CATEGORY tree in getFieldIfExist.
     */
    IPredicate fieldPredicate;
    /**
     * Limits ISSUE_ID matches in tryIssueId to the values it accepts.
     */
    IPredicate<IFieldValue> hasIssuePermissionPredicate;
    /**
     * Or-combination of keywordPredicate and fieldPredicate, built in init.
     */
    IPredicate everythingPredicate;

    /**
     * Command type matched at the start of the current command. It is null between commands
     * because reset() clears it.
     */
    CommandType currentCommandType;
    /**
     * Link type matched after a predefined command type in FIELD_NAME_OR_FIELD_VALUE. The add-link
     * and remove-link builders use it for the id that follows.
     */
    CommandType currentLinkType;

    /**
     * Cells of the command under construction. Each create* or error method passes the cells it
     * needs to a new Command, and reset() then drops them.
     */
    CommandTypeCell currentCommandTypeCell;
    CommandTypeCell currentLinkTypeCell;
    IField currentField;
    FieldCell currentFieldCell;
    ICommandExecutorFactory currentCommandFactory;

    /**
     * Cell of the most recent value match. The work-item states copy it into the type, date or
     * duration cell before the next match overwrites it.
     */
    ICell currentFieldValueCell;
    ICell currentWorkDateCell;
    /**
     * Start of the chosen work date in milliseconds. reset() sets it to the current time, so a
     * work item without a date gets the time of the last reset.
     */
    Long currentWorkDate;
    ICell currentWorkDurationCell;
    /**
     * Work duration in minutes. processWorkItemPeriod computes it just before
     * createAddWorkItemCommand reads it; reset() does not clear it.
     */
    int currentWorkDuration;
    ICell currentWorkTypeCell;
    /**
     * Work item type entity taken from the matched WORK_ITEM_TYPES value. It is null when no type
     * was typed.
     */
    Entity currentWorkItemType;

    /**
     * Issue id cell filled by tryIssueId and read by the three link command builders.
     */
    IIssueIdCell currentIssueIdCell;

    /**
     * Index into tokens of the next token to read. A match moves it past the matched tokens, and
     * the error and space handlers move it one token on.
     */
    int currentToken = 0;

    /**
     * Result list that every finished or failed command is appended to. Its last cell decides
     * whether a space or an unknown token merges into an earlier error cell.
     */
    ICommandList commandList;
    @NotNull
    IContext context;

    int commentStartToken;

    /**
     * Set when the last completed command added a tag. In START, an unmatched token then extends
     * that tag's name instead of being reported. Only createCommand and createNewTagCommand change
     * this flag, and reset() leaves it.
     */
    boolean hasAddTagCommandAtTheEnd;

    public CommandParser() {
        // Clears the per-command fields before any parse. This also stamps the default work date
        // with the construction time.
        START_enter();

        state = State.START;
    }

    @Override
    public ICommandList parse(IPrefixTreesData data, String command, @NotNull IContext ctx) {
        // The context's current activity is null for the whole parse, and the previous activity is
        // put back once parsing returns. The returned list is the one the state machine filled.
        IContext.Activity oldActivity = ctx.getCurrentActivity();
        ctx.setCurrentActivity(null);
        init(data, command, ctx);
        parse();
        ctx.setCurrentActivity(oldActivity);
        return commandList;
    }

    private void init(IPrefixTreesData data, String command, @NotNull IContext ctx) {
        // Null text is parsed as empty text, which yields no tokens. eof() then reports an unknown
        // command at offset 0.
        if (command == null) {
            command = "";
        }

        this.prefixGarden = data;
        this.data = data;
        this.context = ctx;

        // The predicates are created here with this parser, so they belong to this parse only.
        this.keywordPredicate = new FieldValuePredicate(this);
        this.fieldPredicate = new FieldPredicate(this);
        this.hasIssuePermissionPredicate = new HasIssuePermissionPredicate();

        this.everythingPredicate = new OrPredicate(keywordPredicate, fieldPredicate);

        this.tokens = ((WordStringUtil) ServiceLocator.getBean("wordStringUtil")).toWords(command, false, false);
        // The CommandList gets the same token list, so token indexes stored in cells refer to the
        // same words.
        this.commandList = new CommandList(command, tokens, data, ctx);
    }

    private void parse() {
        // token() runs while the cursor is inside the token list, and eof() then closes whatever
        // the current state left unfinished. Some states return without consuming input
        // (COMMAND_TYPE only switches state), so the loop relies on later states to move
        // currentToken.
        while (currentToken < ListSequence.fromList(tokens).count()) {
            token();
        }
        eof();
    }

    String getCurrent() {
        // Requires currentToken to be a valid index. The callers run only inside the token() loop.
        return ListSequence.fromList(tokens).getElement(currentToken).getWord();
    }

    boolean isSpace() {
        // Only a word that is exactly one blank counts as a space here; other whitespace words
        // fail this test.
        return equalsWord(getCurrent(), " ");
    }

    boolean isColon() {
        // Compares the whole token, so a word that merely contains a colon does not count.
        return equalsColon(getCurrent(), COLON);
    }

    void createSpace() {
        // A space between commands becomes its own one-cell command without an executor. If an
        // unexpected cell is last, that cell absorbs the space instead and keeps growing. In both
        // cases the cursor advances by one.
        ICell lastCell = commandList.getLastCell();
        if (lastCell instanceof UnexpectedCell) {
            ((UnexpectedCell) lastCell).getOneMoreToken();
        } else {
            Tuples._2<CommandType, IField> addForFieldAndType = getAddForFieldAndType();
            SpaceCell sc = new SpaceCell(currentToken, currentCommandType, currentField, addForFieldAndType._0(), addForFieldAndType._1());
            OneCellCommand c = new OneCellCommand(commandList, sc, null);
            commandList.addCommand(c);
        }
        this.currentToken++;
    }

    private Tuples._2<CommandType, IField> getAddForFieldAndType() {
        // Returns the command type and field of the last cell, so a new space or error cell knows
        // what it follows. When the last cell is a space with no field, that space's recorded
        // field is passed on, so a run of spaces keeps the field seen before the first one. Any
        // other cell kind gives (null, null).
        ICell lastCell = commandList.getLastCell();
        IField addForField = null;
        CommandType type = null;
        if (lastCell instanceof AbstractTokensCell) {
            AbstractTokensCell cell = (AbstractTokensCell) lastCell;
            addForField = cell.field;
            type = cell.commandType;
            if (addForField == null && cell instanceof SpaceCell) {
                addForField = cell.addForField;
                type = cell.commandType;
            }
        }
        return MultiTuple.from(type, addForField);
    }

    private AbstractCell createUnexpectedCell(String whatIsExpected) {
        AbstractCell errorCell;
        // At or past the end, the error sits after the last token, with index count - 1 and the
        // last token's end offset. For empty input that is index -1 and offset 0. Otherwise the
        // error sits on the current token.
        if (currentToken >= ListSequence.fromList(tokens).count()) {
            errorCell = new UnexpectedEofCell(ListSequence.fromList(tokens).count() - 1, ListSequence.fromList(tokens).isEmpty() ? 0 : ListSequence.fromList(tokens).last().getEndOffset(), currentCommandType, currentField, whatIsExpected);
        } else {
            Tuples._2<CommandType, IField> addForFieldAndType = getAddForFieldAndType();
            errorCell = new UnexpectedCell(currentToken, currentCommandType, currentField, whatIsExpected, addForFieldAndType._0(), addForFieldAndType._1());
        }
        return errorCell;
    }

    private AbstractCell createEofCell() {
        // Marks the end of input with the same index and offset rule as the end-of-input error
        // cell.
        Tuples._2<CommandType, IField> addForFieldAndType = getAddForFieldAndType();
        return new EofCell(ListSequence.fromList(tokens).count() - 1, ListSequence.fromList(tokens).isEmpty() ? 0 : ListSequence.fromList(tokens).last().getEndOffset(), addForFieldAndType._0(), addForFieldAndType._1());
    }


    void unexpectedEverything() {
        // Used when nothing at all matches. Consecutive unknown tokens merge into one error cell
        // instead of giving one error each.
        ICell lastCell = commandList.getLastCell();
        if (lastCell instanceof UnexpectedCell) {
            ((UnexpectedCell) lastCell).getOneMoreToken();
        } else {
            commandList.addCommand(new Command(commandList, null, createUnexpectedCell(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandParser.unknown_command"))));
        }
        this.currentToken++;
    }

    void createEof() {
        // Appended after a command finished at end of input. eof() runs after the token loop, so
        // the increment is never read.
        commandList.addCommand(new Command(commandList, null, createEofCell()));
        this.currentToken++;
    }

    void unexpectedFieldOrValue() {
        // Reports a missing field name or value after a command type. The command type and link
        // type cells go into the same command, so they stay attached to the error.
        ICell lastCell = commandList.getLastCell();

        if (lastCell instanceof UnexpectedCell) {
            ((UnexpectedCell) lastCell).getOneMoreToken();
        } else {
            commandList.addCommand(new Command(commandList, null, currentCommandTypeCell, currentLinkTypeCell, createUnexpectedCell(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandParser.field_name_or_field_value_expected"))));
        }
        this.currentToken++;
    }

    void unexpectedValueForField() {
        // For star or unstar, the field is forced to the star field, and the message depends on
        // whether UPDATE_WATCHES is allowed on the selected issues. Otherwise the message names
        // currentField, which must be non-null on this path.
        String whatIsExpected = null;
        if (isStarUnstar()) {
            this.currentField = ((IField) ServiceLocator.getBean("predefinedFieldStar"));
            if (context.isSelectedIssuesAccessible(Operation.UPDATE_WATCHES)) {
                whatIsExpected = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandParser.User_login_expected");
            } else {
                whatIsExpected = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandParser.You_have_no_permissions_to_update_issue_watchers");
            }
        } else {
            whatIsExpected = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandParser.{field_value}_expected", currentField.getPresentation());
        }
        ICell lastCell = commandList.getLastCell();
        if (lastCell instanceof UnexpectedCell) {
            ((UnexpectedCell) lastCell).getOneMoreToken();
        } else {
            Command command = new Command(commandList, null, currentCommandTypeCell, currentLinkTypeCell, currentFieldCell, createUnexpectedCell(whatIsExpected));
            commandList.addCommand(command);
        }

        this.currentToken++;
    }

    void unexpectedWorkDateOrPeriod() {
        // The three wrappers differ only in the message and the trees offered with the error:
        // date, date period and period trees; all of the work field's command trees; or PERIODS
        // alone.
        unexpectedWorkDateOrPeriod(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandParser.Work_item_date_or_period_is_expected"), ListSequence.fromListAndArray(new ArrayList<String>(), "DATE_TIME", "DATE_PERIOD", "PERIODS"));
    }

    void unexpectedWorkTypeOrDateOrPeriod() {
        unexpectedWorkDateOrPeriod(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandParser.Work_item_type_date_or_period_is_expected"), ((IField) ServiceLocator.getBean("predefinedFieldWork")).getCommandTreeKeys());
    }

    void unexpectedWorkPeriod() {
        unexpectedWorkDateOrPeriod(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandParser.Work_item_period_is_expected"), PERIOD_TREE_KEY_SEQ);
    }

    void unexpectedWorkDateOrPeriod(String expected, Iterable<String> trees) {
        // At end of input a new end-of-input error is always added. Before the end, the token
        // joins a trailing UnexpectedCell if one exists, and only otherwise is a new error added.
        // The work type, date and duration cells matched so far stay in the error command.
        AbstractCell errorCell = null;
        if (currentToken >= ListSequence.fromList(tokens).count()) {
            errorCell = new UnexpectedWorkItemDateOrDurationEofCell(ListSequence.fromList(tokens).count() - 1, ListSequence.fromList(tokens).isEmpty() ? 0 : ListSequence.fromList(tokens).last().getEndOffset(), expected, trees, context);
        } else {
            ICell lastCell = commandList.getLastCell();
            if (lastCell instanceof UnexpectedCell) {
                ((UnexpectedCell) lastCell).getOneMoreToken();
            } else {
                errorCell = new UnexpectedWorkItemDateOrDurationCell(currentToken, expected, trees, context);
            }
        }

        if (errorCell != null) {
            commandList.addCommand(new Command(commandList, null, currentCommandTypeCell, currentLinkTypeCell, currentFieldCell, currentWorkTypeCell, currentWorkDateCell, currentWorkDurationCell, errorCell));
        }

        this.currentToken++;
    }


    private String getIssueIdExpectedText() {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandParser.issue_id_expected");
    }

    void unexpectedIssueId(boolean afterAdd) {
        // afterAdd picks the type shown in the error: the link type matched after add, or the
        // command type itself. Unlike the generic handlers, only a trailing UnexpectedIssueIdCell
        // absorbs the token.
        AbstractCell errorCell = null;
        if (currentToken >= ListSequence.fromList(tokens).count()) {
            errorCell = new UnexpectedIssueIdEofCell(ListSequence.fromList(tokens).count() - 1, ListSequence.fromList(tokens).isEmpty() ? 0 : ListSequence.fromList(tokens).last().getEndOffset(), (afterAdd ? currentLinkType : currentCommandType), currentField, getIssueIdExpectedText());
        } else {
            ICell lastCell = commandList.getLastCell();
            if (lastCell instanceof UnexpectedIssueIdCell) {
                ((UnexpectedIssueIdCell) lastCell).getOneMoreToken();
            } else {
                errorCell = new UnexpectedIssueIdCell(currentToken, (afterAdd ? currentLinkType : currentCommandType), currentField, getIssueIdExpectedText());
            }
        }
        if (errorCell != null) {
            commandList.addCommand(new Command(commandList, null, currentCommandTypeCell, currentLinkTypeCell, currentFieldCell, currentFieldValueCell, errorCell));
        }

        this.currentToken++;
    }

    void unexpectedLinkedIssueId() {

        AbstractCell errorCell = null;
        if (currentToken >= ListSequence.fromList(tokens).count()) {
            errorCell = new UnexpectedLinkedIssueIdEofCell(ListSequence.fromList(tokens).count() - 1, ListSequence.fromList(tokens).isEmpty() ? 0 : ListSequence.fromList(tokens).last().getEndOffset(), currentLinkType, currentField, getIssueIdExpectedText());
        } else {
            ICell lastCell = commandList.getLastCell();
            if (lastCell instanceof UnexpectedIssueIdCell) {
                ((UnexpectedIssueIdCell) lastCell).getOneMoreToken();
            } else {
                errorCell = new UnexpectedLinkedIssueIdCell(currentToken, currentLinkType, currentField, getIssueIdExpectedText());
            }
        }
        if (errorCell != null) {
            commandList.addCommand(new Command(commandList, null, currentCommandTypeCell, currentLinkTypeCell, currentFieldCell, currentFieldValueCell, errorCell));
        }
        this.currentToken++;
    }

    boolean tryCommandType() {
        // The one-element array is an in/out cursor: getDeepestValue moves it past the matched
        // tokens, so the cell spans currentToken to index[0] - 1. Only the first value of the
        // deepest match is used. The result says whether a command type is set at all, and START
        // always enters with it cleared.
        int[] index = new int[]{currentToken};
        PrefixIterable<CommandType> tree = getCommandsTree();
        CommandType ct = ListSequence.fromList(getDeepestValue(tree, tokens, index, null)).first();
        if (ct != null) {
            this.currentCommandType = ct;
            this.currentCommandTypeCell = new CommandTypeCell(currentToken, index[0] - 1, ct);
            currentToken = index[0];
        }
        return this.currentCommandType != null;
    }

    boolean tryLinkType() {
        // Searches the same commands tree but keeps the match only when it is a link type. A
        // non-link command leaves the cursor where it was.
        int[] index = new int[]{currentToken};
        PrefixIterable<CommandType> tree = getCommandsTree();
        CommandType ct = ListSequence.fromList(getDeepestValue(tree, tokens, index, null)).first();
        if (ct != null && ct.isLink()) {
            this.currentLinkType = ct;
            this.currentLinkTypeCell = new CommandTypeCell(currentToken, index[0] - 1, ct);
            currentToken = index[0];
        }
        return this.currentLinkType != null;
    }

    private PrefixIterable<CommandType> getCommandsTree() {
        return prefixGarden.getTree(CommandPrefixTreeKey.COMMANDS_TREE_KEY);
    }

    boolean tryCommentCommandType() {

        // A predefined comment command ends here. No text is taken as the comment at this point;
        // the command is built from the cells matched so far.
        if (currentCommandType.isPredefined() && currentCommandType.getPredefinedCommandType() == PredefinedCommandType.comment) {
            createCommentCommand();
            return true;
        }

        return false;
    }

    boolean tryDeleteCommandType() {
        // Delete, vote and unvote take no arguments, so each builds a command from its type cell
        // alone and resets.
        if (currentCommandType.isPredefined() && currentCommandType.getPredefinedCommandType() == PredefinedCommandType.delete) {
            createCommandFromExecutor(new DeleteIssueCommandExecutor());
            return true;
        }
        return false;
    }

    boolean tryVoteCommandType() {
        // plusOne is handled the same way as vote.
        if (currentCommandType.isPredefined() && (currentCommandType.getPredefinedCommandType() == PredefinedCommandType.vote || currentCommandType.getPredefinedCommandType() == PredefinedCommandType.plusOne)) {
            createCommandFromExecutor(new VoteIssueCommandExecutor());
            return true;
        }
        return false;
    }

    boolean tryUnvoteCommandType() {
        if (currentCommandType.isPredefined() && currentCommandType.getPredefinedCommandType() == PredefinedCommandType.unvote) {
            createCommandFromExecutor(new UnvoteIssueCommandExecutor());
            return true;
        }
        return false;
    }

    boolean tryFieldNameOrFieldValue() {
        // Both a field name and a field value are tried from the same token. The field wins when
        // no value matched or when its match reaches at least as far (a tie goes to the field),
        // and its match must be enclosed by separators. Example: if a field and a value both match
        // one token and end at index 1, the field is taken and field() moves to
        // COLON_AFTER_FIELD_NAME. The value is used only if the field did not win, and then
        // fieldValue() may complete a command.
        Tuples._2<BaseFieldNode, int[]> field = getFieldIfExist();
        Tuples._2<ICommandExecutorFactory, int[]> keyword = getFieldValueIfExists();

        if (((keyword._1() != null && field._1() != null && field._1()[0] >= keyword._1()[0]) || keyword._1() == null) && field._0() != null && isFieldValueSeparatorEnclosed(currentToken, field._1()[0])) {
            fieldFound(field._0(), field._1());
            field();
            return true;
        }
        if (keyword._0() != null && isFieldValueSeparatorEnclosed(currentToken, keyword._1()[0])) {
            fieldValueFound(keyword._0(), keyword._1());
            fieldValue();
            return true;
        }
        return false;
    }

    private void fieldFound(BaseFieldNode field, int[] index) {
        // Moves the cursor past the field name. For add and remove commands the field supplies the
        // factory now, so the command can still be built when no value follows; eof and the
        // ISSUE_ID_TO_* states check for this.
        currentField = field.getField();
        currentFieldCell = new FieldCell(currentToken, index[0] - 1, currentCommandType, currentField);
        currentToken = index[0];

        if (isCurrentPredefinedCommand(PredefinedCommandType.add)) {
            currentCommandFactory = currentField.getAddValueCommandExecutorFactory(context);
        } else if (isCurrentPredefinedCommand(PredefinedCommandType.remove)) {
            currentCommandFactory = currentField.getRemoveValueCommandExecutorFactory(context);
        }
    }

    Tuples._2<BaseFieldNode, int[]> getFieldIfExist() {
        // Deepest CATEGORY match accepted by fieldPredicate. When several nodes share it, data.min
        // picks one. The index array is returned even without a match and is then left at
        // currentToken.
        int[] index = new int[]{currentToken};
        Iterable<BaseFieldNode> fieldNodes = getDeepestValue(getCategoryTree(), tokens, index, fieldPredicate);
        BaseFieldNode f = data.<BaseFieldNode>min("CATEGORY", fieldNodes);
        return MultiTuple.<BaseFieldNode,int[]>from(f, index);
    }

    private PrefixIterable<BaseFieldNode> getCategoryTree() {
        return prefixGarden.getTree("CATEGORY");
    }

    boolean tryFieldValue() {
        // Matches a value for the current field and accepts it only when separators enclose it.
        Tuples._2<ICommandExecutorFactory, int[]> pair = getFieldValueIfExists();
        if (pair._0() != null && isFieldValueSeparatorEnclosed(currentToken, pair._1()[0])) {
            fieldValueFound(pair._0(), pair._1());
            return true;
        }
        return false;
    }

    private boolean isFieldValueSeparatorEnclosed(int startToken, int endToken) {
        // endToken is exclusive, and a match must be a whole word. The token before it must be a
        // separator unless the match starts the text, and the token at endToken must be a
        // separator unless the match runs to the end. Example: in tokens [Fixed, !], a match of
        // Fixed ending at 1 is rejected because ! is neither a space nor a colon.
        return (startToken == 0 || isFieldValueSeparator(startToken - 1))
        &&
        (endToken == tokens.size() || isFieldValueSeparator(endToken));
    }

    private boolean isFieldValueSeparator(int token) {
        // Any token of type SPACE counts as a separator, not only a single blank, as does the
        // colon word.
        IWord word = tokens.get(token);
        return word.getType().equals(WordType.SPACE) || word.getWord().equals(COLON);

    }

    boolean tryWorkDateOrDurationValue() {
        // Searches the work field's getTreeKeys. The error after a failed type, date or period
        // lists its getCommandTreeKeys instead.
        return tryWorkDurationFieldValue(((IField) ServiceLocator.getBean("predefinedFieldWork")).getTreeKeys());
    }

    boolean tryWorkDurationValue() {
        return tryWorkDurationFieldValue(PERIOD_TREE_KEY_SEQ);
    }

    boolean tryWorkDurationFieldValue(Iterable<String> trees) {
        // No predicate and no separator check apply here, unlike the field name and value matches.
        Tuples._2<ICommandExecutorFactory, int[]> pair = getFieldValueIfExists(trees, null);
        if (pair._0() != null) {
            workItemFieldValueFound(pair._0(), pair._1(), trees);
            return true;
        }
        return false;
    }

    boolean isStarUnstar() {
        // True for the star field, or for the unstar command type even when no field is set yet.
        return ((IField) ServiceLocator.getBean("predefinedFieldStar")).equals(currentField) || (currentCommandType != null && PredefinedCommandType.unstar.equals(currentCommandType.getPredefinedCommandType()));
    }

    boolean isWorkField() {
        // Identity of the current field decides whether the work-item states follow a field name.
        return ((IField) ServiceLocator.getBean("predefinedFieldWork")).equals(currentField);
    }

    boolean tryIssueId(boolean linked) {
        // Matches an issue id that the permission predicate accepts. The cell ends one token past
        // the id unless the id is the last token. Example: with 5 tokens and the id at index 2,
        // index[0] is 3 and the cell spans 2..3; with the id at index 4, index[0] is 5 and the
        // cell ends at 4. Linked cells need currentLinkType to be set.
        int[] index = new int[]{currentToken};
        PrefixIterable<IFieldValue> tree = prefixGarden.getTree("ISSUE_ID");
        IFieldValue i = ListSequence.fromList(CommandParser.this.<IFieldValue>getDeepestValue(tree, tokens, index, hasIssuePermissionPredicate)).first();
        if (i != null) {
            int endToken = index[0] >= ListSequence.fromList(tokens).count() ? index[0] - 1 : index[0];
            this.currentIssueIdCell = (linked ? new LinkedIssueIdCell(currentToken, endToken, i, currentLinkType.getLinkPrototype(), currentLinkType.getOutward()) :
            new AnyIssueIdCell(currentToken, endToken, i));
            currentToken = index[0];
        }
        return i != null;
    }

    boolean tryWorkItemType() {
        // Work item types come only from the WORK_ITEM_TYPES tree, filtered by a predicate that
        // the time tracking provider builds for this context. The matched factory is kept so the
        // type entity can be read from it later.
        Tuples._2<ICommandExecutorFactory, int[]> pair = getFieldValueIfExists(Sequence.<String>singleton("WORK_ITEM_TYPES"), ((TimeTrackingProvider) ServiceLocator.getBean("timeTrackingProvider")).createWorkTypeFieldValuePredicate(context));
        ICommandExecutorFactory i = pair._0();
        int[] index = pair._1();
        if (i != null) {
            this.currentCommandFactory = i;
            this.currentFieldValueCell = new WorkTypeCell(currentToken, index[0] - 1, Sequence.<String>singleton("WORK_ITEM_TYPES"));
            currentToken = index[0];
        }

        return i != null;
    }

    Tuples._2<ICommandExecutorFactory, int[]> getFieldValueIfExists() {
        // With a field chosen, only that field's command trees are searched; without a field,
        // every filter tree is searched.
        Iterable<String> treeKeys = (currentField != null ? currentField.getCommandTreeKeys() : data.getFilterTreeKeys());
        return getFieldValueIfExists(treeKeys, keywordPredicate);
    }

    Tuples._2<ICommandExecutorFactory, int[]> getFieldValueIfExists(Iterable<String> treeKeys, @Nullable IPredicate predicate) {
        // Tries each tree from currentToken and keeps the match that reaches furthest. A later
        // tree must beat it strictly, so ties go to the earlier tree. Example: from token 2, tree
        // A reaching 4 and tree B reaching 6 gives B with index 6, and a third tree also reaching
        // 6 is ignored. With no match, both parts of the result are null.
        int[] index = new int[1];
        int longest = currentToken;
        ICommandExecutorFactory globalFactory = null;
        for (String treeKey : Sequence.fromIterable(treeKeys)) {
            index[0] = currentToken;
            PrefixIterable<ICommandExecutorFactory> tree = prefixGarden.getTree(treeKey);
            ICommandExecutorFactory localFactory = ListSequence.fromList(getDeepestValue(tree, tokens, index, predicate)).first();
            if (localFactory != null && index[0] > longest) {
                longest = index[0];
                globalFactory = localFactory;
            }
        }
        if (globalFactory != null) {
            index[0] = longest;
            return MultiTuple.from(globalFactory, index);
        }

        return MultiTuple.from((ICommandExecutorFactory) null,(int[]) null);
    }

    // Values of the deepest tree node matched by consecutive tokens; start[0] is moved past that node.
    private <T> List<T> getDeepestValue(PrefixIterable<T> tree, List<IWord> tokens, int[] start, @Nullable IPredicate predicate) {
        // Each token, spaces included, is fed to the tree as a character run, so one key may span
        // several tokens. The walk stops at the first token with no path, and it remembers only
        // positions where some value passes the predicate. Example: if values appear after tokens
        // 0 and 2 and token 3 has no path, the values after token 2 are returned and start[0]
        // becomes 3.
        Iterator<T> lastValues = null;
        int lastValueIndex = -1;

        PrefixIterator<T> iterator = tree.prefixIterator();
        for (int i = start[0]; i < ListSequence.fromList(tokens).count(); i++) {
            boolean exists = iterator.move((((CharIterableFactory) ServiceLocator.getBean("charIterableFactory")).createCharSequenceIterable(ListSequence.fromList(tokens).getElement(i).getWord())));
            if (!exists) {
                break;
            }
            Iterator<T> values = PrefixIteratorUtil.getValues(iterator, predicate);
            if (values.hasNext()) {
                lastValues = values;
                lastValueIndex = i;
            }
        }
        // With no match, start[0] is left unchanged and the method returns null rather than an
        // empty list.
        if (lastValues != null) {
            start[0] = lastValueIndex + 1;
        }
        if (lastValues == null) {
            return null;
        }
        // All values at the deepest node are collected. Most callers keep only the first.
        List<T> result = ListSequence.fromList(new ArrayList<T>());
        while (lastValues.hasNext()) {
            ListSequence.fromList(result).addElement(lastValues.next());
        }
        return result;
    }

    void fieldValueFound(ICommandExecutorFactory factory, int[] index) {
        // The cell spans the matched tokens, from currentToken to index[0] - 1, and the factory is
        // kept for createCommand.
        this.currentCommandFactory = factory;
        this.currentFieldValueCell = new FieldValueCell(currentToken, index[0] - 1, currentCommandType, currentField);
        currentToken = index[0];
    }

    void workItemFieldValueFound(ICommandExecutorFactory fieldValue, int[] index, Iterable<String> trees) {
        // Like fieldValueFound, but the cell records which trees were searched.
        this.currentCommandFactory = fieldValue;
        this.currentFieldValueCell = new WorkItemDateOrDurationCell(currentToken, index[0] - 1, trees);
        currentToken = index[0];
    }

    void createEmptyCommand() {
        // Keeps the matched cells as a command without an executor.
        ICommand c = new Command(commandList, null, currentCommandTypeCell, currentLinkTypeCell, currentFieldCell, currentFieldValueCell);
        commandList.addCommand(c);
        reset();
    }

    void createCommentCommand() {
        // Adds a comment command from the cells matched so far; the comment text is not taken from
        // the tokens here.
        ICommand c = new Command(commandList, new AddCommentCommandExecutor(), currentCommandTypeCell, currentLinkTypeCell, currentFieldCell, currentFieldValueCell);
        commandList.addCommand(c);
        reset();
    }

    void createCommandFromExecutor(ICommandExecutor executor) {
        // Only the command type cell goes into the command.
        ICommand c = new Command(commandList, executor, currentCommandTypeCell);
        commandList.addCommand(c);
        reset();
    }

    void createCommand() {

        // currentCommandFactory must be set. Before the executor is made, the add-tag flag is
        // recomputed for the next START token, and star or unstar gets the star field, so the
        // factory receives that field. The predefined type passed is null when there is no command
        // type.
        this.hasAddTagCommandAtTheEnd = currentCommandIsAddTag();
        if (isStarUnstar()) {
            this.currentField = ((IField) ServiceLocator.getBean("predefinedFieldStar"));
        }

        ICommand command = new Command(commandList, currentCommandFactory.create(commandList, currentCommandType == null ? null : currentCommandType.getPredefinedCommandType(), currentField, context), currentCommandTypeCell, currentLinkTypeCell, currentFieldCell, currentFieldValueCell);
        commandList.addCommand(command);
        reset();
    }

    boolean currentCommandIsAddTag() {
        // Counts both an explicit add and a bare field with no command type. The tag field is
        // compared by identity.
        return (isCurrentPredefinedCommand(PredefinedCommandType.add) || currentCommandType == null) && isCurrentField(((IField) ServiceLocator.getBean("predefinedFieldTag")));
    }


    void createLinkCommand() {
        ICommandExecutor executor = null;
        // Used for a link type typed as the command itself. When no issue was found, the command
        // is still added, with a null executor.
        if (!EntityOperations.equals(currentIssueIdCell.getIssue(), null)) {
            executor = new LinkCommandExecutor(context, currentCommandType.getLinkPrototype(), currentCommandType.getOutward(), currentIssueIdCell.getIssue());
        }
        Command c = new Command(commandList, executor, currentCommandTypeCell, currentLinkTypeCell, currentFieldCell, currentFieldValueCell, currentIssueIdCell);
        commandList.addCommand(c);
        reset();
    }

    void createAddLinkCommand() {
        ICommandExecutor executor = null;
        // Same as createLinkCommand, but the link comes from the link type that followed add.
        if (!EntityOperations.equals(currentIssueIdCell.getIssue(), null)) {
            executor = new LinkCommandExecutor(context, currentLinkType.getLinkPrototype(), currentLinkType.getOutward(), currentIssueIdCell.getIssue());
        }
        Command c = new Command(commandList, executor, currentCommandTypeCell, currentLinkTypeCell, currentFieldCell, currentFieldValueCell, currentIssueIdCell);
        commandList.addCommand(c);
        reset();
    }

    void createRemoveLinkCommand() {
        ICommandExecutor executor = null;
        // Removes the link described by the link type that followed remove; a missing issue again
        // leaves the executor null.
        if (!EntityOperations.equals(currentIssueIdCell.getIssue(), null)) {
            executor = new RemoveLinkCommandExecutor(context, currentLinkType.getLinkPrototype(), currentLinkType.getOutward(), currentIssueIdCell.getIssue());
        }
        Command c = new Command(commandList, executor, currentCommandTypeCell, currentLinkTypeCell, currentFieldCell, currentFieldValueCell, currentIssueIdCell);
        commandList.addCommand(c);
        reset();
    }

    void createNewTagCommand() {
        // Handles an unmatched value in an add-tag command: the token's exact text becomes a new
        // tag name, and the flag lets following unmatched tokens extend it. The cursor moves past
        // the token after reset().
        hasAddTagCommandAtTheEnd = true;
        AddNewTagCommandExecutor executor = new AddNewTagCommandExecutor(commandList.getText().substring(ListSequence.fromList(tokens).getElement(currentToken).getStartOffset(), ListSequence.fromList(tokens).getElement(currentToken).getEndOffset()));
        FieldValueCell cell = new NewTagCell(currentToken, currentToken, currentCommandType, currentField);
        ICommand c = new Command(commandList, executor, currentCommandTypeCell, currentLinkTypeCell, currentFieldCell, cell);
        commandList.addCommand(c);
        this.reset();
        this.currentToken++;
    }

    void updateLastTagCommand() {
        ICell lastCell = commandList.getLastCell();
        // Extends the new tag name when another unmatched token follows. Trailing commands without
        // an executor, such as space commands, are removed first. The loop expects an earlier
        // command to have an executor. Example: a tag command for foo, then a space command, then
        // bar as the last token: the space command is dropped and the name becomes foo bar.
        while (lastCell.getCommand().getCommandExecutor() == null) {
            commandList.removeCommand(lastCell.getCommand());
            lastCell = commandList.getLastCell();
        }

        ICommand command = lastCell.getCommand();
        int startToken = command.getLastCell().getStartToken();
        // The name ends at the current token's end, or at the end of the whole text when the
        // current token is the last one.
        int endStringPosition = currentToken < tokens.size() - 1 ? ListSequence.fromList(tokens).getElement(currentToken).getEndOffset() : commandList.getText().length();
        AddNewTagCommandExecutor executor = new AddNewTagCommandExecutor(commandList.getText().substring(ListSequence.fromList(tokens).getElement(startToken).getStartOffset(), endStringPosition));
        AbstractTokensCell firstCell = asInstance(Sequence.fromIterable(command.getCells()).first(), AbstractTokensCell.class);
        // When the command's first cell is not a token cell, add is assumed as its type.
        CommandType commandType = (firstCell == null ? new CommandType(PredefinedCommandType.add) : firstCell.commandType);
        FieldValueCell newCell = new FieldValueCell(startToken, currentToken, commandType, command.getCommandExecutor().getField());
        // The last cell of the tag command is replaced by one spanning startToken to currentToken,
        // and the other cells are kept.
        ICell[] cells = Sequence.fromIterable(command.getCells()).toGenericArray(ICell.class);
        cells[cells.length - 1] = newCell;

        ICommand newCommand = new Command(commandList, executor, cells);
        // The old command is removed and the new one appended, so the tag command stays last.
        commandList.removeCommand(command);
        commandList.addCommand(newCommand);

        this.reset();
        this.currentToken++;
    }

    void createAddWorkItemCommand() {
        // Everything after the period is the description, trimmed, or null when no tokens remain.
        // Example: a period followed by " fixing bug" gives the description fixing bug.
        String description = currentToken < ListSequence.fromList(tokens).count() ? trimText(commandList.getText().substring(ListSequence.fromList(tokens).getElement(currentToken).getStartOffset())) : null;
        ICommandExecutor executor = ((TimeTrackingProvider) ServiceLocator.getBean("timeTrackingProvider")).createWorkItemCommandExecutor(currentWorkItemType, currentWorkDate, currentWorkDuration, description);
        WorkItemDescriptionCell descriptionCell = null;
        if (currentToken < ListSequence.fromList(tokens).count()) {
            int firstDescriptionToken = currentToken;
            // The description cell starts at the first non-blank token and ends at the last token.
            // A tail made only of blanks gives no cell.
            while (firstDescriptionToken < ListSequence.fromList(tokens).count() && isEmptyString(trimWord(ListSequence.fromList(tokens).getElement(firstDescriptionToken).getWord()))) {
                firstDescriptionToken++;
            }
            if (firstDescriptionToken != ListSequence.fromList(tokens).count()) {
                descriptionCell = new WorkItemDescriptionCell(firstDescriptionToken, tokens.size() - 1);
            }
        }
        Command c = new AddWorkItemCommand(commandList, executor, currentCommandTypeCell, currentFieldCell, currentWorkTypeCell, currentWorkDateCell, currentWorkDurationCell, descriptionCell);
        commandList.addCommand(c);
        // A description consumes the rest of the input, so the cursor jumps to the end and the
        // token loop stops.
        if (descriptionCell != null) {
            this.currentToken = tokens.size();
        }
    }

    void processWorkItemPeriod() {
        // The matched value must be an IFieldValue that holds a Joda Period. The time tracking
        // provider converts it to minutes before the command is built.
        this.currentWorkDurationCell = this.currentFieldValueCell;
        Period period = (Period) ((IFieldValue) this.currentCommandFactory).getFieldValue();
        this.currentWorkDuration = ((TimeTrackingProvider) ServiceLocator.getBean("timeTrackingProvider")).getMinutes(period);

        createAddWorkItemCommand();
    }

    void processWorkItemDate() {
        // Only the start of the matched date period is kept. No command is built until a period
        // follows.
        this.currentWorkDateCell = this.currentFieldValueCell;
        this.currentWorkDate = ((DatePeriod) ((IFieldValue) this.currentCommandFactory).getFieldValue()).getFrom();

    }


    void reset() {
        // Clears everything that belongs to one command and restarts the default work date at the
        // current time. It leaves currentToken, state, currentWorkDuration and the add-tag flag
        // alone.
        this.currentField = null;
        this.currentCommandType = null;
        this.currentLinkType = null;
        this.currentLinkTypeCell = null;
        this.currentFieldCell = null;
        this.currentCommandTypeCell = null;
        this.currentFieldValueCell = null;
        this.currentCommandFactory = null;
        this.currentIssueIdCell = null;
        this.currentWorkTypeCell = null;
        this.currentWorkItemType = null;
        this.currentWorkDateCell = null;
        this.currentWorkDurationCell = null;
        this.currentWorkDate = System.currentTimeMillis();
    }

    boolean isCompositeCommandType() {
        // A composite predefined type stands for a base command plus a category. The type is
        // replaced by that command and the field is set, and the caller then expects a colon or
        // space as after a field name.
        CommandType type = this.currentCommandType;

        if (type.isPredefined() && type.getPredefinedCommandType().isComposite()) {
            PredefinedCommandType predefinedType = type.getPredefinedCommandType();
            this.currentCommandType = new CommandType(predefinedType.getCommand());
            this.currentField = predefinedType.getCategory();
            return true;
        }
        return false;
    }

    /**
     * Parser states. The SPACE_OR_COLON_* and COLON_OR_SPACE_* states also act as groups in
     * isInState, each covering its colon and space variants.
     */
    public enum State {
        START,
        COMMAND_TYPE,
        SPACE_OR_COLON_AFTER_COMMAND_TYPE,
        COLON_AFTER_COMMAND_TYPE,
        SPACE_AFTER_COMMAND_TYPE,
        FIELD_NAME_OR_FIELD_VALUE,
        SPACE_OR_COLON_AFTER_FIELD_NAME,
        COLON_AFTER_FIELD_NAME,
        SPACE_AFTER_FIELD_NAME,
        COLON_OR_SPACE_AFTER_LINK_TYPE,
        COLON_AFTER_LINK_TYPE,
        SPACE_AFTER_LINK_TYPE,
        FIELD_VALUE,
        ISSUE_ID,
        ISSUE_ID_TO_ADD,
        ISSUE_ID_TO_REMOVE,
        WORK_ITEM_TYPE_OR_DATE_OR_PERIOD,
        SPACE_BEFORE_WORK_ITEM_DATE_OR_PERIOD,
        WORK_ITEM_DATE_OR_PERIOD,
        SPACE_BEFORE_WORK_ITEM_PERIOD,
        WORK_ITEM_PERIOD
    }

    /**
     * Current state. It is changed in token(), field(), fieldValue() and eof(), and every return
     * to START calls START_enter.
     */
    private State state;
    /**
     * Same trees object as prefixGarden; this field is used for min and getFilterTreeKeys.
     */
    private IPrefixTreesData data;

    public void field() {
        // Called after a field name match. From START or FIELD_NAME_OR_FIELD_VALUE the parser next
        // expects a colon or space; any other state is left as it is.
        switch (state) {
            case START:
                state = State.COLON_AFTER_FIELD_NAME;
                break;
            case FIELD_NAME_OR_FIELD_VALUE:
                state = State.COLON_AFTER_FIELD_NAME;
                break;
        }
    }

    public void fieldValue() {
        // Called after a value match. In START, a star or unstar value still needs a value after
        // it, so the parser waits as it does after a field name. Any other value completes a
        // command at once.
        switch (state) {
            case START:
                if (isStarUnstar()) {
                    state = State.COLON_AFTER_FIELD_NAME;
                    break;
                }
                createCommand();
                state = State.START;
                START_enter();
                break;
            case FIELD_NAME_OR_FIELD_VALUE:
                createCommand();
                state = State.START;
                START_enter();
                break;
        }
    }

    public void token() {
        // One step per call. Each branch either consumes tokens and moves to another state, or
        // records an error and returns to START. Branches are tried in order, so their order
        // decides priority.
        switch (state) {
            case START:
                // Spaces are checked first, then a command type, then a field name or value. An
                // unmatched token extends a pending new tag before it is reported as unknown.
                if (isSpace()) {
                    createSpace();
                    break;
                }
                if (tryCommandType()) {
                    state = State.COMMAND_TYPE;
                    break;
                }
                if (tryFieldNameOrFieldValue()) {
                    break;
                }
                if (hasAddTagCommandAtTheEnd) {
                    updateLastTagCommand();
                    state = State.START;
                    START_enter();
                    break;
                }
                unexpectedEverything();
                state = State.START;
                START_enter();
                break;
            case COMMAND_TYPE:
                // Reached right after the type's tokens, before any token is read. Comment and
                // composite types are checked before the argument-less ones, and any other type
                // needs a separator next.
                if (tryCommentCommandType()) {
                    state = State.START;
                    START_enter();
                    break;
                }
                if (isCompositeCommandType()) {
                    state = State.COLON_AFTER_FIELD_NAME;
                    break;
                }
                if (tryDeleteCommandType()) {
                    state = State.START;
                    START_enter();
                    break;
                }
                if (tryVoteCommandType()) {
                    state = State.START;
                    START_enter();
                    break;
                }
                if (tryUnvoteCommandType()) {
                    state = State.START;
                    START_enter();
                    break;
                }
                state = State.COLON_AFTER_COMMAND_TYPE;
                break;

            case SPACE_OR_COLON_AFTER_COMMAND_TYPE:
                // Predefined types need a space before the field or value; link types go on to the
                // issue id.
                if (isSpace() && currentCommandType.isPredefined()) {
                    this.currentToken++;
                    state = State.FIELD_NAME_OR_FIELD_VALUE;
                    break;
                }
                if (isSpace() && currentCommandType.isLink()) {
                    this.currentToken++;
                    state = State.ISSUE_ID;
                    break;
                }
                if (currentCommandType.isPredefined()) {
                    unexpectedFieldOrValue();
                    state = State.START;
                    START_enter();
                    break;
                }
                if (currentCommandType.isLink()) {
                    unexpectedIssueId(false);
                    state = State.START;
                    START_enter();
                    break;
                }
                break;

            case COLON_AFTER_COMMAND_TYPE:
                // A colon is accepted only after link types; a predefined type must be followed by
                // a space. Example: a link type, a colon and a space lead to ISSUE_ID through
                // SPACE_AFTER_COMMAND_TYPE.
                if (isColon() && currentCommandType.isLink()) {
                    this.currentToken++;
                    state = State.SPACE_AFTER_COMMAND_TYPE;
                    break;
                }
                if (isSpace() && currentCommandType.isPredefined()) {
                    this.currentToken++;
                    state = State.FIELD_NAME_OR_FIELD_VALUE;
                    break;
                }
                if (isSpace() && currentCommandType.isLink()) {
                    this.currentToken++;
                    state = State.ISSUE_ID;
                    break;
                }
                if (currentCommandType.isPredefined()) {
                    unexpectedFieldOrValue();
                    state = State.START;
                    START_enter();
                    break;
                }
                if (currentCommandType.isLink()) {
                    unexpectedIssueId(false);
                    state = State.START;
                    START_enter();
                    break;
                }
                break;

            case SPACE_AFTER_COMMAND_TYPE:
                // After the colon of a link type, a space must follow.
                if (isSpace() && currentCommandType.isPredefined()) {
                    this.currentToken++;
                    state = State.FIELD_NAME_OR_FIELD_VALUE;
                    break;
                }
                if (isSpace() && currentCommandType.isLink()) {
                    this.currentToken++;
                    state = State.ISSUE_ID;
                    break;
                }
                if (currentCommandType.isPredefined()) {
                    unexpectedFieldOrValue();
                    state = State.START;
                    START_enter();
                    break;
                }
                if (currentCommandType.isLink()) {
                    unexpectedIssueId(false);
                    state = State.START;
                    START_enter();
                    break;
                }
                break;

            case FIELD_NAME_OR_FIELD_VALUE:
                // A link type is tried first, so a word that names a link type is never read as a
                // field here.
                if (tryLinkType()) {
                    state = State.COLON_AFTER_LINK_TYPE;
                    break;
                }
                if (tryFieldNameOrFieldValue()) {
                    break;
                }
                unexpectedFieldOrValue();
                state = State.START;
                START_enter();
                break;

            case SPACE_OR_COLON_AFTER_FIELD_NAME:
                // The work field leads into the work-item states; any other field goes to
                // FIELD_VALUE after the space.
                if (isSpace() && isWorkField()) {
                    this.currentToken++;
                    state = State.WORK_ITEM_TYPE_OR_DATE_OR_PERIOD;
                    break;
                }
                if (isSpace() && isWorkField()) {
                    this.currentToken++;
                    state = State.WORK_ITEM_DATE_OR_PERIOD;
                    break;
                }
                if (isSpace()) {
                    this.currentToken++;
                    state = State.FIELD_VALUE;
                    break;
                }

                unexpectedValueForField();
                state = State.START;
                START_enter();
                break;

            case COLON_AFTER_FIELD_NAME:
                // The colon is checked before the field. After it, the space is expected in
                // SPACE_AFTER_FIELD_NAME.
                if (isColon()) {
                    this.currentToken++;
                    state = State.SPACE_AFTER_FIELD_NAME;
                    break;
                }
                if (isSpace() && isWorkField()) {
                    this.currentToken++;
                    state = State.WORK_ITEM_TYPE_OR_DATE_OR_PERIOD;
                    break;
                }
                if (isSpace() && isWorkField()) {
                    this.currentToken++;
                    state = State.WORK_ITEM_DATE_OR_PERIOD;
                    break;
                }
                if (isSpace()) {
                    this.currentToken++;
                    state = State.FIELD_VALUE;
                    break;
                }

                unexpectedValueForField();
                state = State.START;
                START_enter();
                break;

            case SPACE_AFTER_FIELD_NAME:
                if (isSpace() && isWorkField()) {
                    this.currentToken++;
                    state = State.WORK_ITEM_TYPE_OR_DATE_OR_PERIOD;
                    break;
                }
                if (isSpace() && isWorkField()) {
                    this.currentToken++;
                    state = State.WORK_ITEM_DATE_OR_PERIOD;
                    break;
                }
                if (isSpace()) {
                    this.currentToken++;
                    state = State.FIELD_VALUE;
                    break;
                }

                unexpectedValueForField();
                state = State.START;
                START_enter();
                break;

            case COLON_OR_SPACE_AFTER_LINK_TYPE:
                // A space leads to the id to remove or to add, depending on the command type; any
                // other token is an error.
                if (isSpace() && currentCommandType.getPredefinedCommandType() == PredefinedCommandType.remove) {
                    this.currentToken++;
                    state = State.ISSUE_ID_TO_REMOVE;
                    break;
                }
                if (isSpace() && currentCommandType.getPredefinedCommandType() == PredefinedCommandType.add) {
                    this.currentToken++;
                    state = State.ISSUE_ID_TO_ADD;
                    break;
                }

                unexpectedLinkedIssueId();
                state = State.START;
                START_enter();
                break;

            case COLON_AFTER_LINK_TYPE:
                // After a link type, a colon is taken first and then a space must follow.
                if (isColon()) {
                    this.currentToken++;
                    state = State.SPACE_AFTER_LINK_TYPE;
                    break;
                }
                if (isSpace() && currentCommandType.getPredefinedCommandType() == PredefinedCommandType.remove) {
                    this.currentToken++;
                    state = State.ISSUE_ID_TO_REMOVE;
                    break;
                }
                if (isSpace() && currentCommandType.getPredefinedCommandType() == PredefinedCommandType.add) {
                    this.currentToken++;
                    state = State.ISSUE_ID_TO_ADD;
                    break;
                }

                unexpectedLinkedIssueId();
                state = State.START;
                START_enter();
                break;

            case SPACE_AFTER_LINK_TYPE:
                if (isSpace() && currentCommandType.getPredefinedCommandType() == PredefinedCommandType.remove) {
                    this.currentToken++;
                    state = State.ISSUE_ID_TO_REMOVE;
                    break;
                }
                if (isSpace() && currentCommandType.getPredefinedCommandType() == PredefinedCommandType.add) {
                    this.currentToken++;
                    state = State.ISSUE_ID_TO_ADD;
                    break;
                }


                unexpectedLinkedIssueId();
                state = State.START;
                START_enter();
                break;

            case FIELD_VALUE:

                // A matching value completes the command, and an unmatched value in an add-tag
                // command becomes a new tag. When the field already supplied an add or remove
                // factory, the command is built without a value and the cursor steps back one, so
                // START re-reads the space before the unmatched token.
                if (tryFieldValue()) {
                    createCommand();
                    state = State.START;
                    START_enter();
                    break;
                }
                if (currentCommandIsAddTag()) {
                    createNewTagCommand();
                    state = State.START;
                    START_enter();
                    break;
                }
                if (currentCommandFactory != null) {
                    createCommand();
                    this.currentToken--;
                    state = State.START;
                    START_enter();
                    break;
                }


                unexpectedValueForField();
                state = State.START;
                START_enter();
                break;

            case ISSUE_ID:
                // The id must follow a command type that is itself a link type.
                if (tryIssueId(false)) {
                    if (currentCommandType != null && currentCommandType.isLink()) {
                        createLinkCommand();
                        state = State.START;
                        START_enter();
                        break;
                    }
                }
                unexpectedIssueId(false);
                state = State.START;
                START_enter();
                break;

            case ISSUE_ID_TO_ADD:
                // When the id cannot form a link, a factory that was already set still lets the
                // command be built; otherwise the error names the link type.
                if (tryIssueId(false)) {
                    if (currentLinkType != null && currentLinkType.isLink()) {
                        createAddLinkCommand();
                        state = State.START;
                        START_enter();
                        break;
                    }
                }
                if (currentCommandFactory != null) {
                    createCommand();
                    state = State.START;
                    START_enter();
                    break;
                }

                unexpectedIssueId(true);

                state = State.START;
                START_enter();
                break;

            case ISSUE_ID_TO_REMOVE:
                // Any accepted id builds a remove-link command from the link type matched earlier.
                if (tryIssueId(true)) {
                    createRemoveLinkCommand();
                    state = State.START;
                    START_enter();
                    break;
                }
                if (currentCommandFactory != null) {
                    createCommand();
                    state = State.START;
                    START_enter();
                    break;
                }

                unexpectedLinkedIssueId();

                state = State.START;
                START_enter();
                break;

            case WORK_ITEM_TYPE_OR_DATE_OR_PERIOD:
                // A type comes first, then a date or a period. A date waits for a period, and a
                // period finishes the work item at once.
                if (tryWorkItemType()) {
                    this.currentWorkItemType = ((FieldValueRetriever) ServiceLocator.getBean("fieldValueRetriever")).getFieldValueEntity(this.currentCommandFactory);
                    this.currentWorkTypeCell = this.currentFieldValueCell;
                    state = State.SPACE_BEFORE_WORK_ITEM_DATE_OR_PERIOD;
                    break;
                }

                if (tryWorkDateOrDurationValue()) {
                    if (this.currentCommandFactory instanceof IFieldValue && ((DateFieldService) ServiceLocator.getBean("dateFieldService")).isDatePeriodFieldValue((IFieldValue) this.currentCommandFactory)) {
                        processWorkItemDate();
                        state = State.SPACE_BEFORE_WORK_ITEM_PERIOD;
                        break;
                    }
                }
                // A duration value completes the work item. The check reads currentCommandFactory
                // as the matches above left it.
                if (((TimeTrackingProvider) ServiceLocator.getBean("timeTrackingProvider")).isWorkItemCommandExecutorFactory(this.currentCommandFactory)) {
                    processWorkItemPeriod();
                    state = State.START;
                    START_enter();
                    break;
                }


                unexpectedWorkTypeOrDateOrPeriod();
                state = State.START;
                START_enter();
                break;

            case SPACE_BEFORE_WORK_ITEM_DATE_OR_PERIOD:
                // After the type, a space must come before the date or period.
                if (isSpace()) {
                    this.currentToken++;
                    state = State.WORK_ITEM_DATE_OR_PERIOD;
                    break;
                }

                unexpectedWorkDateOrPeriod();
                state = State.START;
                START_enter();
                break;

            case WORK_ITEM_DATE_OR_PERIOD:
                // A date period waits for a duration, and a duration completes the work item
                // directly.
                if (tryWorkDateOrDurationValue()) {
                    if (this.currentCommandFactory instanceof IFieldValue && ((DateFieldService) ServiceLocator.getBean("dateFieldService")).isDatePeriodFieldValue((IFieldValue) this.currentCommandFactory)) {
                        processWorkItemDate();
                        state = State.SPACE_BEFORE_WORK_ITEM_PERIOD;
                        break;
                    }
                }
                if (((TimeTrackingProvider) ServiceLocator.getBean("timeTrackingProvider")).isWorkItemCommandExecutorFactory(this.currentCommandFactory)) {
                    processWorkItemPeriod();
                    state = State.START;
                    START_enter();
                    break;
                }


                unexpectedWorkDateOrPeriod();
                state = State.START;
                START_enter();
                break;

            case SPACE_BEFORE_WORK_ITEM_PERIOD:
                // After a date, a space must come before the period.
                if (isSpace()) {
                    this.currentToken++;
                    state = State.WORK_ITEM_PERIOD;
                    break;
                }

                unexpectedWorkPeriod();
                state = State.START;
                START_enter();
                break;

            case WORK_ITEM_PERIOD:
                // Only a value from the PERIODS tree that the provider accepts as a work item
                // completes the command.
                if (tryWorkDurationValue()) {
                    if (((TimeTrackingProvider) ServiceLocator.getBean("timeTrackingProvider")).isWorkItemCommandExecutorFactory(this.currentCommandFactory)) {
                        processWorkItemPeriod();
                        state = State.START;
                        START_enter();
                        break;
                    }
                }


                unexpectedWorkPeriod();
                state = State.START;
                START_enter();
                break;
        }
    }

    public void eof() {
        // Closes the state that was open when the tokens ran out. Error handlers called here see
        // the cursor at or past the end, so they build end-of-input cells. Example: empty text
        // gives no commands, so START reports an unknown command with index -1 and offset 0.
        switch (state) {
            case START:
                if (Sequence.fromIterable(commandList.getCommands()).isEmpty()) {
                    unexpectedEverything();
                }
                break;

            case COMMAND_TYPE:
                // Argument-less types complete here. Composite types are not expanded at end of
                // input, so they and any other type report a missing field or value.
                if (tryCommentCommandType()) {
                    break;
                }
                if (tryDeleteCommandType()) {
                    break;
                }
                if (tryVoteCommandType()) {
                    break;
                }
                if (tryUnvoteCommandType()) {
                    break;
                }
                unexpectedFieldOrValue();
                break;

            case SPACE_OR_COLON_AFTER_COMMAND_TYPE:
                // Only link types report a missing id here; a predefined type with nothing after
                // it adds no command.
                if (currentCommandType.isLink()) {
                    unexpectedIssueId(false);
                }
                break;

            case COLON_AFTER_COMMAND_TYPE:
                if (currentCommandType.isLink()) {
                    unexpectedIssueId(false);
                }
                break;


            case SPACE_AFTER_COMMAND_TYPE:
                if (currentCommandType.isLink()) {
                    unexpectedIssueId(false);
                }
                break;

            case FIELD_NAME_OR_FIELD_VALUE:
                unexpectedFieldOrValue();
                break;

            case SPACE_OR_COLON_AFTER_FIELD_NAME:
                // An add or remove field with a factory still builds its command; otherwise a
                // missing value is reported.
                if (currentCommandFactory != null) {
                    createCommand();
                    break;
                }

                unexpectedValueForField();
                break;

            case COLON_AFTER_FIELD_NAME:
                if (currentCommandFactory != null) {
                    createCommand();
                    break;
                }

                unexpectedValueForField();
                break;

            case SPACE_AFTER_FIELD_NAME:
                if (currentCommandFactory != null) {
                    createCommand();
                    break;
                }

                unexpectedValueForField();
                break;


            case COLON_OR_SPACE_AFTER_LINK_TYPE:
                // A factory already set still builds the command; otherwise the linked issue id is
                // reported missing.
                if (currentCommandFactory != null) {
                    createCommand();
                    break;
                }

                unexpectedLinkedIssueId();
                break;

            case COLON_AFTER_LINK_TYPE:
                if (currentCommandFactory != null) {
                    createCommand();
                    break;
                }

                unexpectedLinkedIssueId();
                break;

            case SPACE_AFTER_LINK_TYPE:
                if (currentCommandFactory != null) {
                    createCommand();
                    break;
                }

                unexpectedLinkedIssueId();
                break;

            case FIELD_VALUE:
                // Only this state and ISSUE_ID_TO_REMOVE add an end marker after the command they
                // build.
                if (currentCommandFactory != null) {
                    createCommand();
                    createEof();
                    state = State.START;
                    START_enter();
                    break;
                }

                unexpectedValueForField();
                break;

            case ISSUE_ID:
                unexpectedIssueId(false);
                break;

            case ISSUE_ID_TO_ADD:
                // A factory already set builds the command; otherwise the missing id is reported
                // with the link type.
                if (currentCommandFactory != null) {
                    createCommand();
                    break;
                }

                unexpectedIssueId(true);
                break;

            case ISSUE_ID_TO_REMOVE:
                if (currentCommandFactory != null) {
                    createCommand();
                    createEof();
                    state = State.START;
                    START_enter();
                    break;
                }

                unexpectedLinkedIssueId();
                break;

            case WORK_ITEM_TYPE_OR_DATE_OR_PERIOD:
                // An unfinished work item is reported with the trees that could have continued it.
                unexpectedWorkTypeOrDateOrPeriod();
                break;

            case SPACE_BEFORE_WORK_ITEM_DATE_OR_PERIOD:
                unexpectedWorkDateOrPeriod();
                break;

            case WORK_ITEM_DATE_OR_PERIOD:
                unexpectedWorkDateOrPeriod();
                break;

            case SPACE_BEFORE_WORK_ITEM_PERIOD:
                unexpectedWorkPeriod();
                break;

            case WORK_ITEM_PERIOD:
                unexpectedWorkPeriod();
                break;
        }
    }

    protected boolean isCurrentField(IField c) {
        // Identity comparison, not equals.
        return currentField == c;
    }

    protected boolean isCurrentPredefinedCommand(PredefinedCommandType c) {
        // False when there is no command type.
        return currentCommandType != null && currentCommandType.getPredefinedCommandType() == c;
    }

    public boolean isInState(State state) {
        // True for an exact match, or, for the three group states, for any of their colon and
        // space variants.
        if (this.state == state) {
            return true;
        }
        switch (state) {
            case SPACE_OR_COLON_AFTER_COMMAND_TYPE:
                switch (this.state) {
                    case COLON_AFTER_COMMAND_TYPE: {
                        return true;
                    }
                    case SPACE_AFTER_COMMAND_TYPE: {
                        return true;
                    }
                    default: {
                        return false;
                    }
                }
            case SPACE_OR_COLON_AFTER_FIELD_NAME:
                switch (this.state) {
                    case COLON_AFTER_FIELD_NAME: {
                        return true;
                    }
                    case SPACE_AFTER_FIELD_NAME: {
                        return true;
                    }
                    default: {
                        return false;
                    }
                }
            case COLON_OR_SPACE_AFTER_LINK_TYPE:
                switch (this.state) {
                    case COLON_AFTER_LINK_TYPE: {
                        return true;
                    }
                    case SPACE_AFTER_LINK_TYPE: {
                        return true;
                    }
                    default: {
                        return false;
                    }
                }
            default:
                return false;
        }
    }

    /**
     * Current state, for callers outside the parser.
     */
    public State _state() {
        return state;
    }

    /**
     * Entry action of START: clears the per-command fields.
     */
    private void START_enter() {
        reset();
    }

    /**
     * Null-safe equality. equalsColon has the same body.
     */
    private static boolean equalsWord(Object a, Object b) {
        return (a != null ? a.equals(b) : a == b);
    }

    private static boolean equalsColon(Object a, Object b) {
        return (a != null ? a.equals(b) : a == b);
    }

    /**
     * Checked cast that returns null instead of throwing.
     */
    private static <T> T asInstance(Object o, Class<T> type) {
        return (type.isInstance(o) ? (T) o : null);
    }

    /**
     * Null stays null; any other text loses leading and trailing whitespace.
     */
    public static String trimText(String str) {
        return str == null ? null : str.trim();
    }

    /**
     * Null and zero-length text both count as empty.
     */
    public static boolean isEmptyString(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Same trim as trimText, used on single token words.
     */
    public static String trimWord(String str) {
        return str == null ? null : str.trim();
    }
}

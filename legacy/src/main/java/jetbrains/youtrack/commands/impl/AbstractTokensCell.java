/*
 * Base for cells that cover an inclusive range of tokens from the command list and produce
 * completion suggestions for a caret position. getSuggestions first queries the prefix trees with
 * text that starts up to three cells back, then with this cell's own text. Every match goes into
 * one SuggestCollector, which drops duplicates, puts exact matches first and stops at the command
 * service's suggest limit. The trees and predicates used depend on the cell's command type and
 * field. Token indexes become text offsets through the shared token list; when an index lies past
 * its end, the result falls back to 0 or the caret position.
 */
package jetbrains.youtrack.commands.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.commands.CommandService;
import jetbrains.youtrack.api.commands.ICell;
import jetbrains.youtrack.api.commands.PredefinedCommandType;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.LocalContext;
import jetbrains.youtrack.api.parser.Suggestable;
import jetbrains.youtrack.api.parser.Suggestion;
import jetbrains.youtrack.parser.api.CharIterable;
import jetbrains.youtrack.parser.api.CharIterableFactory;
import jetbrains.youtrack.parser.api.IPredicate;
import jetbrains.youtrack.parser.api.IWord;
import jetbrains.youtrack.parser.api.PrefixIterable;
import jetbrains.youtrack.parser.api.PrefixIterator;
import jetbrains.youtrack.parser.api.WordStringUtil;
import jetbrains.youtrack.parser.base.SuggestItem;
import jetbrains.youtrack.parser.prefixTree.OrPredicate;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base implementation for the cells
 */
public abstract class AbstractTokensCell extends AbstractCell {

  /**
   * Number of preceding cells that addLoopBackSuggestions also tries as the start of the matched
   * text; for cell index 5 these are cells 2 to 4.
   */
  static final int LOOK_BACK_SUGGEST_CELLS = 3;

  static AcceptCommandTypePredicate COMMAND_TYPE_PREDICATE = new AcceptCommandTypePredicate();
  static AcceptLinkTypePredicate LINK_TYPE_PREDICATE = new AcceptLinkTypePredicate();

  private static final Iterable<String> COMMAND_TREE_KEYS = Sequence.singleton(CommandPrefixTreeKey.COMMANDS_TREE_KEY);

  private static final Iterable<String> CATEGORY_TREE_KEYS = Sequence.singleton("CATEGORY");

  /**
   * Inclusive indexes into the command list's tokens; either may lie past the end of that list,
   * and the offset helpers below check for it.
   */
  int startToken;
  int stopToken;
  /**
   * If field is set, only values of that field are suggested. Otherwise a predefined add or remove
   * commandType switches to link, field and value suggestions, and anything else to all kinds.
   */
  CommandType commandType;
  IField field;
  /**
   * Read only by addAllSuggestions, which first offers values of this field under
   * addForCommandType.
   */
  IField addForField;
  CommandType addForCommandType;

  AbstractTokensCell(int startToken, int stopToken, @Nullable CommandType commandType, @Nullable IField field) {
    this(startToken, stopToken, commandType, field, null, null);
  }

  AbstractTokensCell(int startToken, int stopToken, @Nullable CommandType commandType, @Nullable IField field, @Nullable CommandType addForCommandType, @Nullable IField addForField) {
    this.startToken = startToken;
    this.stopToken = stopToken;
    this.commandType = commandType;
    this.field = field;
    this.addForCommandType = addForCommandType;
    this.addForField = addForField;
  }

  public int getStart() {
    // Gives 0 when startToken is past the end of the token list; getEnd does the same for
    // stopToken.
    return startToken >= ListSequence.fromList(getTokens()).count() ? 0 : ListSequence.fromList(getTokens()).getElement(startToken).getStartOffset();
  }

  public int getStartToken() {
    return startToken;
  }

  public int getEnd() {
    return stopToken >= ListSequence.fromList(getTokens()).count() ? 0 : ListSequence.fromList(getTokens()).getElement(stopToken).getEndOffset();
  }

  public boolean containsPos(int pos) {
    return findWord(pos) != null;
  }

  /**
   * Distance from the start of the word holding pos to pos: a word starting at 12 with pos 15
   * gives 3. If no word of this cell holds pos, the result is 0.
   */
  int getStopOffset(int pos) {
    IWord word = findWord(pos);
    return word == null ? 0 : pos - word.getStartOffset();
  }

  IWord findWord(int pos) {
    List<IWord> tokens = getTokens();
    if (ListSequence.fromList(tokens).isEmpty()) {
      return null;
    }

    // Both bounds are clamped to the last token, and both offsets match inclusively, so a pos
    // equal to a word's end offset still finds that word.
    for (int i = Math.min(ListSequence.fromList(tokens).count() - 1, startToken); i <= Math.min(ListSequence.fromList(tokens).count() - 1, stopToken); i++) {
      IWord word = ListSequence.fromList(tokens).getElement(i);
      if (word.getStartOffset() <= pos && pos <= word.getEndOffset()) {
        return word;
      }
    }
    return null;

  }

  protected int getMatch(int pos) {
    return getMatch(startToken, pos);
  }

  /**
   * Caret distance from the start of the given token, or 0 when the index is past the list.
   */
  protected int getMatch(int startToken, int pos) {
    return startToken >= ListSequence.fromList(getTokens()).count() ? 0 : pos - ListSequence.fromList(getTokens()).getElement(startToken).getStartOffset();
  }

  protected int getStartOffset(int pos) {
    return getStartOffset(startToken, pos);
  }

  /**
   * Falls back to pos itself when the index is past the list, so a completion range can still be
   * built; getEndOffset does the same with stopToken.
   */
  protected int getStartOffset(int startToken, int pos) {
    return startToken >= ListSequence.fromList(getTokens()).count() ? pos : ListSequence.fromList(getTokens()).getElement(startToken).getStartOffset();
  }

  protected int getEndOffset(int pos) {
    return stopToken >= ListSequence.fromList(getTokens()).count() ? pos : ListSequence.fromList(getTokens()).getElement(stopToken).getEndOffset();
  }

  protected String getCellText() {
    return ((WordStringUtil) ServiceLocator.getBean("wordStringUtil")).toString(getTokens(), startToken, stopToken);
  }

  /**
   * Joins this cell's tokens from startToken to stopToken through the wordStringUtil bean, giving
   * the same string as getCellText.
   */
  public String getText() {
    return ((WordStringUtil) ServiceLocator.getBean("wordStringUtil")).toString(getTokens(), startToken, stopToken);
  }

  @NotNull
  protected String getText(int startToken, int pos) {
    // Builds the text from the given token up to the caret, with words appended without
    // separators. Tokens ending before pos are kept whole, the token holding pos is cut at pos,
    // and tokens starting at or after pos are dropped. With token "fix" at offset 4 and pos 6, the
    // result is "fi"; a start index past the list gives "".
    List<IWord> tokens = getTokens();
    if (startToken >= ListSequence.fromList(tokens).count()) {
      return "";
    }

    StringBuilder builder = new StringBuilder();

    for (int i = startToken; i <= Math.min(ListSequence.fromList(tokens).count() - 1, stopToken); i++) {
      IWord token = ListSequence.fromList(getTokens()).getElement(i);

      if (token.getEndOffset() < pos) {
        builder.append(token.getWord());
      } else if (token.getStartOffset() >= pos) {
        break;
      } else {
        builder.append(StringUtils.substring(token.getWord(), 0, pos - token.getStartOffset()));
      }
    }
    return builder.toString();
  }

  /**
   * Look-back suggestions are collected first, so they use up the collector's limit before this
   * cell's own suggestions; exact matches are still moved to the front by the collector.
   */
  public Iterable<SuggestItem> getSuggestions(int pos) {
    SuggestCollector collector = new SuggestCollector();
    addLoopBackSuggestions(collector, pos);
    addThisCellSuggestions(collector, pos);
    return collector.getSuggestItems();
  }

  SuggestCollector addThisCellSuggestions(SuggestCollector collector, int pos) {
    if (field != null) {
      return addFieldValuesSuggestions(commandType, field, collector, pos);
    } else if (commandType != null && commandType.isPredefined() && (commandType.getPredefinedCommandType() == PredefinedCommandType.add || commandType.getPredefinedCommandType() == PredefinedCommandType.remove)) {
      return addLinkTypesAndFieldsAndFieldValuesSuggestions(commandType, collector, pos);
    } else {
      return addAllSuggestions(collector, pos);
    }
  }

  SuggestCollector addAllSuggestions(SuggestCollector collector, int pos) {
    // Values of addForField are offered before the general trees, so they reach the collector and
    // its limit first.
    if (addForField != null) {
      addFieldValuesSuggestions(addForCommandType, addForField, collector, pos);
    }
    // Searches the command, category and filter trees in that order and accepts fields, field
    // values or command types. Only this cell serves as the start of the matched text.
    Iterable<String> treeKeys = Sequence.fromIterable(COMMAND_TREE_KEYS).concat(Sequence.fromIterable(CATEGORY_TREE_KEYS)).concat(Sequence.fromIterable(getPrefixTrees().getFilterTreeKeys()));
    IPredicate predicate = new OrPredicate(new IPredicate[]{new SuggestFieldPredicate(getContext(), null), new SuggestFieldValuePredicate(getContext(), null, null, getCommand().getCommandList()), COMMAND_TYPE_PREDICATE});
    int thisCellIndex = command.getCommandList().getCellIndex(this);
    return addSuggestions(collector, pos, treeKeys, predicate, thisCellIndex, thisCellIndex);
  }

  SuggestCollector addLinkTypesAndFieldsAndFieldValuesSuggestions(@NotNull CommandType commandType, SuggestCollector collector, int pos) {

    // The call order sets the order within the collector's lists: link types, then fields, then
    // values from all filter trees, since the field is null.
    addLinkTypesSuggestions(commandType, collector, pos);
    addFieldsSuggestions(commandType, collector, pos);
    addFieldValuesSuggestions(commandType, null, collector, pos);

    return collector;
  }

  SuggestCollector addLinkTypesSuggestions(@NotNull CommandType commandType, @Nullable SuggestCollector collector, int pos) {
    Iterable<String> treeKeys = COMMAND_TREE_KEYS;
    int thisCellIndex = command.getCommandList().getCellIndex(this);
    // From the commands tree, only command types marked as links pass.
    return addSuggestions(collector, pos, treeKeys, LINK_TYPE_PREDICATE, thisCellIndex, thisCellIndex);
  }

  SuggestCollector addFieldsSuggestions(@Nullable CommandType commandType, @NotNull SuggestCollector collector, int pos) {
    // A null command type passes a null predefined type to the predicate.
    IPredicate predicate = new SuggestFieldPredicate(getContext(), commandType == null ? null : commandType.getPredefinedCommandType());
    int thisCellIndex = command.getCommandList().getCellIndex(this);
    return addSuggestions(collector, pos, CATEGORY_TREE_KEYS, predicate, thisCellIndex, thisCellIndex);
  }

  SuggestCollector addFieldValuesSuggestions(@Nullable CommandType commandType, @Nullable IField field, SuggestCollector collector, int pos) {
    int thisCellIndex = command.getCommandList().getCellIndex(this);
    // Without a field, all filter trees are searched; with one, only that field's own command tree
    // keys.
    return addSuggestions(collector, pos, field == null ? getPrefixTrees().getFilterTreeKeys() : field.getCommandTreeKeys(), new SuggestFieldValuePredicate(getContext(), commandType == null ? null : commandType.getPredefinedCommandType(), field, getCommand().getCommandList()), thisCellIndex, thisCellIndex);
  }

  SuggestCollector addLoopBackSuggestions(SuggestCollector collector, int pos) {
    Iterable<String> treeKeys = Sequence.fromIterable(COMMAND_TREE_KEYS).concat(Sequence.fromIterable(CATEGORY_TREE_KEYS)).concat(Sequence.fromIterable(getPrefixTrees().getFilterTreeKeys()));
    IPredicate predicate = new OrPredicate(new IPredicate[]{new SuggestFieldPredicate(getContext(), null), new SuggestFieldValuePredicate(getContext(), null, null, getCommand().getCommandList()), COMMAND_TYPE_PREDICATE});
    int thisCellIndex = command.getCommandList().getCellIndex(this);
    // The range runs from up to three cells back to the cell just before this one; for the first
    // cell it is 0 to -1, so nothing is added.
    return addSuggestions(collector, pos, treeKeys, predicate, Math.max(0, thisCellIndex - LOOK_BACK_SUGGEST_CELLS), thisCellIndex - 1);
  }

  SuggestCollector addSuggestions(SuggestCollector collector, int pos, Iterable<String> treeKeys, IPredicate predicate, int firstCell, int lastCell) {
    if (!(collector.canAdd())) {
      return collector;
    }

    // The completion end stays this cell's end for every candidate, while the start comes from the
    // cell where the matched text begins. A suggestion can therefore replace text that spans
    // several cells.
    int completionEndOffset = getEndOffset(pos);
    int stopOffset = getStopOffset(pos);

    for (String treeKey : treeKeys) {
      // A new iterator is taken for each tree and start cell before move is applied, so walks from
      // different start cells do not share a position.
      for (int cellIndex = firstCell; cellIndex <= lastCell; cellIndex++) {
        PrefixIterable iterable = getPrefixTrees().getTree(treeKey);
        PrefixIterator<Suggestable> iterator = iterable.prefixIterator();
        ICell cellAtIndex = command.getCommandList().getCell(cellIndex);
        int completionStartOffset = cellAtIndex.getStart();
        final int startToken = cellAtIndex.getStartToken();
        if (startToken < ListSequence.fromList(getTokens()).count()) {
          // The words run from the start cell's first token to this cell's last token, clamped to
          // the last token in the list, with stopOffset passed along. If the start token is past
          // the list, the iterator is not moved at all.
          CharIterable wordSequence = ((CharIterableFactory) ServiceLocator.getBean("charIterableFactory")).createWordsIterable(getTokens(), startToken, Math.min(ListSequence.fromList(getTokens()).count() - 1, stopToken), stopOffset);
          iterator.move(wordSequence);
        }
        // Values below the reached position that pass the predicate are sorted per tree before
        // they are offered.
        Iterator<Suggestable> itr = getPrefixTrees().sortValues(treeKey, iterator.getDescendantValues(predicate));
        while (itr.hasNext()) {
          Suggestable value = itr.next();
          // The matching text is cut at the caret and starts at the start cell. A false return
          // means the limit is reached, and the whole search stops.
          if (!collector.addSuggestable(value, getText(startToken, pos), completionStartOffset, completionEndOffset)) {
            return collector;
          }
        }
      }
    }
    return collector;
  }

  /**
   * Accepts any command type; AcceptLinkTypePredicate narrows this to command types marked as
   * links.
   */
  static class AcceptCommandTypePredicate implements IPredicate {
    public AcceptCommandTypePredicate() {
    }

    public boolean matches(Object value) {
      return value instanceof CommandType;
    }
  }

  static class AcceptLinkTypePredicate implements IPredicate {
    public AcceptLinkTypePredicate() {
    }

    public boolean matches(Object value) {
      return value instanceof CommandType && ((CommandType) value).isLink();
    }
  }

  /**
   * Holds the state of one getSuggestions call: which suggestables and field aliases were already
   * added, and how many more suggestions may be added.
   */
  class SuggestCollector {
    private List<SuggestItem> vipItems = ListSequence.fromList(new ArrayList<SuggestItem>());
    private List<SuggestItem> otherItems = ListSequence.fromList(new ArrayList<SuggestItem>());
    private Set<Object> alreadyAdded = SetSequence.fromSet(new HashSet<Object>());
    private Set<String> alreadyAddedFieldAliases = SetSequence.fromSet(new HashSet<String>());
    /**
     * Remaining room, read once from the command service's suggest limit and lowered by one for
     * each suggestion actually added. At 0 or less, canAdd is false.
     */
    private int max = ((CommandService) ServiceLocator.getBean("commandService")).getSuggestLimit();

    protected Iterable<SuggestItem> getSuggestItems() {
      Iterable<SuggestItem> suggestItems = this.getSuggestItemsRaw();
      if (Sequence.fromIterable(suggestItems).isNotEmpty()) {
        // Maps each lower-cased option to its first item, plus a flag telling whether a later item
        // had the same option.
        final Map<String, Tuples._2<SuggestItem, Boolean>> options = MapSequence.fromMap(new HashMap<String, Tuples._2<SuggestItem, Boolean>>());
        for (final SuggestItem item : Sequence.fromIterable(suggestItems)) {
          final String currentOption = item.getOption().toLowerCase();

          Tuples._2<SuggestItem, Boolean> option = MapSequence.fromMap(options).get(currentOption);

          // Every later item with a clashing option gets its category name prefixed here. The flag
          // makes the first item get it in the next loop, so all clashing options are told apart:
          // "Open" in category "State" becomes "State Open".
          if (option != null) {
            this.addFieldName(item);
            option._1(true);
          } else {
            MapSequence.fromMap(options).put(currentOption, MultiTuple.from(item, false));
          }
        }
        for (String key : SetSequence.fromSet(MapSequence.fromMap(options).keySet())) {
          Tuples._2<SuggestItem, Boolean> option = MapSequence.fromMap(options).get(key);
          if (option._1()) {
            this.addFieldName(option._0());
          }
        }
      }
      // Caret positions are set as the returned sequence is iterated. Items that already have a
      // suffix are left unchanged, so iterating again changes nothing.
      return Sequence.fromIterable(suggestItems).select(new ISelector<SuggestItem, SuggestItem>() {
        public SuggestItem select(SuggestItem it) {
          return SuggestCollector.this.setCaretPosition(it);
        }
      });
    }

    private SuggestItem addFieldName(SuggestItem item) {
      if (item instanceof Suggestion) {
        Suggestion s = (Suggestion) item;
        String categoryName = s.getCategoryName();
        if (categoryName != null && categoryName.length() > 0) {
          // The matched range moves right by the category name's length plus the space: with
          // category "State", a match at 0 to 2 becomes 6 to 8.
          int moveMatch = categoryName.length() + 1;
          s.setOption(categoryName + " " + s.getOption());

          s.setMatchingStart(s.getMatchingStart() + moveMatch);
          s.setMatchingEnd(s.getMatchingEnd() + moveMatch);
        }
      }
      return item;
    }

    private SuggestItem setCaretPosition(SuggestItem item) {
      if (item instanceof Suggestion) {
        Suggestion suggestion = (Suggestion) item;
        // Only a suggestion with no suffix gets a single space as its suffix and a caret after it.
        // Completion start 10, no prefix and option "Open" give 10 + 0 + 4 + 1 = 15.
        if (isEmpty(suggestion.getSuffix())) {
          suggestion.setSuffix(" ");
          int prefixLength = !(isNotEmpty(suggestion.getPrefix())) ? 0 : suggestion.getPrefix().length();
          int suffixLength = !(isNotEmpty(suggestion.getSuffix())) ? 0 : suggestion.getSuffix().length();
          suggestion.setCaretPosition(suggestion.getCompletionStart() + prefixLength + suggestion.getOption().length() + suffixLength);
        }
      }
      return item;
    }

    private Iterable<SuggestItem> getSuggestItemsRaw() {
      return ListSequence.fromList(vipItems).concat(ListSequence.fromList(otherItems));

    }

    public boolean canAdd() {
      return max > 0;
    }

    /**
     * Returns whether more may be added, so the caller can stop early; a null or already-added
     * value adds nothing.
     */
    public boolean addSuggestable(Suggestable kp, String matchingText, int completionStart, int completionEnd) {
      if (kp == null) {
        return this.canAdd();
      }
      if (this.isAdded(kp)) {
        return this.canAdd();
      }

      Suggestion s;
      if (kp instanceof BaseFieldNode) {
        BaseFieldNode fieldNode = (BaseFieldNode) kp;
        // Field nodes are also deduplicated by alias, so two nodes sharing an alias yield one
        // suggestion. That suggestion is built with a localized message made from the field's
        // presentation.
        String alias = fieldNode.getFieldAlias().getAlias();
        if (SetSequence.fromSet(this.alreadyAddedFieldAliases).contains(alias)) {
          return this.canAdd();
        }
        s = fieldNode.getSuggestion(matchingText, completionStart, completionEnd, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AbstractTokensCell.change_{0}", new Object[]{fieldNode.getField().getPresentation()}));
        SetSequence.fromSet(this.alreadyAddedFieldAliases).addElement(alias);
      } else {
        // Any other suggestable builds its suggestion with a new LocalContext over the cell's
        // context.
        LocalContext local = new LocalContext(getContext());
        s = kp.getSuggestion(local, matchingText, completionStart, completionEnd);
      }
      this.addSuggestion(kp, s, matchingText);

      return this.canAdd();
    }

    private boolean isAdded(Object object) {
      return SetSequence.fromSet(this.alreadyAdded).contains(object);
    }

    /**
     * A null suggestion neither marks the value as added nor uses up the limit.
     */
    private void addSuggestion(Object object, @Nullable Suggestion s, String matchingText) {
      if (s == null) {
        return;
      }
      SetSequence.fromSet(this.alreadyAdded).addElement(object);
      // While the command has errors, each added suggestion is marked as not complete.
      if (AbstractTokensCell.this.command.isError()) {
        s.setComplete(false);
      }
      // An option equal to the typed text, ignoring case, goes to the front list.
      if (matchingText.equalsIgnoreCase(s.getOption())) {
        ListSequence.fromList(this.vipItems).addElement(s);
      } else {
        ListSequence.fromList(this.otherItems).addElement(s);
      }
      this.max--;
    }

  }


  /**
   * Null-tolerant string checks used by setCaretPosition.
   */
  public static boolean isEmpty(String str) {
    return str == null || str.length() == 0;
  }

  public static boolean isNotEmpty(String str) {
    return str != null && str.length() > 0;
  }

}

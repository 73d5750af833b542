/*
 * Models a command-input cell that covers the inclusive token range startToken..stopToken, maps
 * caret positions to the words in that range and produces completion suggestions for it.
 * getSuggestions first gathers suggestions from the few cells before this one, then from this
 * cell. For this cell it picks field values, link types plus fields plus values, or everything,
 * depending on field and commandType. Every path ends in addSuggestions, which walks prefix trees
 * over the typed words, filters the values with a predicate, sorts them and feeds one shared
 * collector until it refuses more.
 */
package jetbrains.youtrack.commands.impl.cell

import jetbrains.charisma.keyword.charIterableFactory
import jetbrains.charisma.parser.CategoryTreeKey
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.Suggestable
import jetbrains.youtrack.commands.impl.type.CommandType
import jetbrains.youtrack.commands.impl.type.LinkCommand
import jetbrains.youtrack.commands.impl.type.PredefinedCommand
import jetbrains.youtrack.commands.plugin.commandTreeKey
import jetbrains.youtrack.commands.predicate.OrPredicate
import jetbrains.youtrack.commands.predicate.SuggestFieldPredicate
import jetbrains.youtrack.commands.predicate.SuggestFieldValuePredicate
import jetbrains.youtrack.parser.api.IPredicate
import jetbrains.youtrack.parser.api.IWord
import jetbrains.youtrack.parser.api.PrefixIterableKey
import jetbrains.youtrack.parser.base.SuggestItem
import jetbrains.youtrack.parser.impl.WordStringUtil
import jetbrains.youtrack.spring.runtime.ServiceLocator

/**
 * startToken and stopToken index into tokens and may lie past its end, so lookups below clamp them
 * or return null. addForCommandType and addForField only add extra field-value suggestions in
 * addAllSuggestions.
 */
abstract class AbstractTokensCell @JvmOverloads constructor(override var startToken: Int,
                                  @JvmField protected var stopToken: Int,
                                  var commandType: PredefinedCommand?,
                                  var field: List<IField>?,
                                  private var addForCommandType: PredefinedCommand? = null,
                                  var addForField: IField? = null) : AbstractCell() {

    /**
     * Looked up by bean name on every read; nothing is cached in the cell.
     */
    private val categoryTreeKey: CategoryTreeKey
        get() = ServiceLocator.getBean("categoryTreeKey") as CategoryTreeKey

    protected val cellText: String
        get() = WordStringUtil.toString(tokens, startToken, stopToken)

    /**
     * A start token outside the token list yields offset 0 instead of throwing, because getToken
     * returns null.
     */
    override fun getStart(): Int = getToken(startToken)?.startOffset ?: 0

    override fun getEnd(): Int = getToken(stopToken)?.endOffset ?: 0

    override val text: String get() = WordStringUtil.toString(tokens, startToken, stopToken)

    override fun containsPos(pos: Int): Boolean = findWord(pos) != null

    /**
     * Caret distance from the start of the word that holds pos; for a word starting at 10 and pos
     * 13 this is 3, and 0 when pos is in no word of this cell.
     */
    private fun getStopOffset(pos: Int): Int {
        val word = findWord(pos)
        return if (word != null) pos - word.startOffset else 0
    }

    /**
     * Both bounds are clamped to the last index, so a range lying wholly past the end checks only
     * the last token. The comparison is inclusive on endOffset, so a caret right after a word
     * still finds that word.
     */
    protected open fun findWord(pos: Int): IWord? {
        if (tokens.isEmpty()) return null
        val from = Math.min(tokens.size - 1, startToken)
        val to = Math.min(tokens.size - 1, stopToken)
        return (from..to)
                .asSequence()
                .map { tokens[it] }
                .find { word -> word.startOffset <= pos && pos <= word.endOffset }
    }

    protected fun getMatch(pos: Int) = getMatch(this.startToken, pos)

    /**
     * Caret distance from the cell's first token start, or 0 when that token is missing.
     */
    private fun getMatch(startToken: Int, pos: Int): Int {
        val token = getToken(startToken)
        return if (token != null) pos - token.startOffset else 0
    }

    protected fun getStartOffset(pos: Int) = getStartOffset(this.startToken, pos)

    /**
     * Falls back to pos itself when the token is missing, so a completion would start at the
     * caret.
     */
    private fun getStartOffset(startToken: Int, pos: Int) = getToken(startToken)?.startOffset ?: pos

    protected fun getEndOffset(pos: Int) = getToken(stopToken)?.endOffset ?: pos


    /**
     * The parameter is a token index, not an offset; any index outside 0..lastIndex gives null.
     */
    private fun getToken(pos: Int): IWord? = tokens.run { if (pos >= 0 && pos <= lastIndex) this[pos] else null }

    /**
     * Joins the words typed from startToken up to the caret with no separators: whole tokens
     * ending before pos, the prefix of the token holding pos, then stop. Tokens "for" (0..3) and
     * "me" (4..6) with pos 5 give "for" + "m" = "form".
     */
    protected fun getText(startToken: Int, pos: Int): String {
        if (startToken >= tokens.size) return ""
        val sb = StringBuilder()
        val fromIndex = startToken
        val toIndex = Math.min(tokens.size - 1, stopToken)
        for (it in fromIndex..toIndex) {
            val token = tokens[it]
            when {
                token.endOffset < pos -> sb.append(token.word)
                token.startOffset >= pos -> break
                else -> sb.append(token.word.substring(0, Math.min(pos - token.startOffset, token.word.length)))
            }
        }
        return sb.toString()
    }

    /**
     * Look-back suggestions go into the collector first, so they take its capacity before this
     * cell's own ones.
     */
    override fun getSuggestions(pos: Int): Iterable<SuggestItem> {
        val collector = SuggestCollector(command, context)
        addLoopBackSuggestions(collector, pos)
        addThisCellSuggestions(collector, pos)
        return collector.suggestItems
    }


    /**
     * An explicit field wins over the command type, and only the first field of the list is used;
     * add and remove commands come next; any other case gets every kind of suggestion.
     */
    protected open fun addThisCellSuggestions(collector: SuggestCollector, pos: Int): SuggestCollector {
        //has field or value for given field
        if (field != null) {
            return addFieldValuesSuggestions(commandType, field?.firstOrNull(), collector, pos)
        }

        val commandType = commandType
        if (commandType != null &&
                (commandType.predefinedCommandType === PredefinedCommandType.add || commandType.predefinedCommandType === PredefinedCommandType.remove)) {
            return addLinkTypesAndFieldsAndFieldValuesSuggestions(commandType, collector, pos)
        }
        return addAllSuggestions(collector, pos)
    }

    /**
     * Values for addForField are added first into the same collector; the general search then
     * covers only this cell's own index.
     */
    protected fun addAllSuggestions(collector: SuggestCollector, pos: Int): SuggestCollector {
        if (addForField != null) {
            addFieldValuesSuggestions(addForCommandType, addForField, collector, pos)
        }

        val command = command ?: return collector
        val treeKeys = listOf(commandTreeKey, categoryTreeKey) + prefixTrees.filterTreeKeys
        val predicate = OrPredicate(
                SuggestFieldPredicate(context, null),
                SuggestFieldValuePredicate(context, null, null, null, command.commandList),
                COMMAND_TYPE_PREDICATE)
        val cellIndex = command.commandList.getCellIndex(this)
        return addSuggestions(collector, pos, treeKeys, predicate, cellIndex, cellIndex)
    }


    protected fun addLinkTypesAndFieldsAndFieldValuesSuggestions(commandType: PredefinedCommand, collector: SuggestCollector, pos: Int): SuggestCollector {
        addLinkTypesSuggestions(collector, pos)
        addFieldsSuggestions(commandType, collector, pos)
        addFieldValuesSuggestions(commandType, null, collector, pos)
        return collector
    }


    /**
     * Offers only LinkCommand values from the command tree, for this cell alone.
     */
    private fun addLinkTypesSuggestions(collector: SuggestCollector, pos: Int): SuggestCollector {
        val treeKeys = listOf(commandTreeKey)
        val command = command ?: return collector
        val cellIndex = command.commandList.getCellIndex(this)
        return addSuggestions(collector, pos, treeKeys, LINK_TYPE_PREDICATE, cellIndex, cellIndex)
    }

    private fun addFieldsSuggestions(commandType: PredefinedCommand?, collector: SuggestCollector, pos: Int): SuggestCollector {
        val command = command ?: return collector
        val treeKeys = listOf(categoryTreeKey)
        val predicate = SuggestFieldPredicate(context, commandType?.predefinedCommandType)
        val cellIndex = command.commandList.getCellIndex(this)
        return addSuggestions(collector, pos, treeKeys, predicate, cellIndex, cellIndex)
    }

    /**
     * Values already used for the same field by the other commands in the list go to the
     * predicate; the current command is skipped by equality. Without a field, the filter tree keys
     * are searched.
     */
    private fun addFieldValuesSuggestions(commandType: PredefinedCommand?, field: IField?, collector: SuggestCollector, pos: Int): SuggestCollector {
        val command = command ?: return collector
        val cellIndex = command.commandList.getCellIndex(this)
        val usedValues = command.commandList.commands
                .mapNotNull { if (it == command) null else it.commandExecutor }
                .filter { commandExecutor -> commandExecutor.field == field }
                .flatMap { it.usedValues }
                .toSet()

        val treeKeys = field?.getCommandTreeKeys(context) ?: prefixTrees.filterTreeKeys
        val predicate = SuggestFieldValuePredicate(context, commandType?.predefinedCommandType, field, usedValues, command.commandList)
        return addSuggestions(collector, pos, treeKeys, predicate, cellIndex, cellIndex)
    }

    /**
     * Searches from up to LOOK_BACK_SUGGEST_CELLS cells before this one through the previous cell.
     * cellIndex 5 gives cells 2..4, while cellIndex 0 gives the empty range 0..-1, so nothing is
     * added.
     */
    private fun addLoopBackSuggestions(collector: SuggestCollector, pos: Int): SuggestCollector {
        val treeKeys = listOf(commandTreeKey, categoryTreeKey) + prefixTrees.filterTreeKeys
        val command = command ?: return collector
        val predicate = OrPredicate(
                SuggestFieldPredicate(context, null),
                SuggestFieldValuePredicate(context, null, null, null, command.commandList),
                COMMAND_TYPE_PREDICATE)
        val cellIndex = command.commandList.getCellIndex(this)
        return addSuggestions(collector, pos, treeKeys, predicate, Math.max(0, cellIndex - LOOK_BACK_SUGGEST_CELLS), cellIndex - 1)
    }

    protected fun addSuggestions(collector: SuggestCollector,
                       pos: Int,
                       treeKeys: Iterable<PrefixIterableKey<*>>,
                       predicate: IPredicate?,
                       firstCell: Int,
                       lastCell: Int): SuggestCollector {
        // Skips all tree walking once the collector is already full.
        if (!collector.canAdd()) return collector
        val completionEndOffset = getEndOffset(pos)
        val stopOffset = getStopOffset(pos)
        val command = command ?: return collector

        treeKeys.forEach { treeKey ->
            (firstCell..lastCell)
                    .forEach {
                        // Each tree and cell pair gets a fresh prefix iterator, so every walk
                        // starts from the tree's root.
                        val iterable = prefixTrees.getTree(treeKey)
                        val iterator = iterable.prefixIterator()
                        val cell = command.commandList.getCell(it)
                        // Cells missing from the list are skipped; the start of the cell being
                        // searched is where the completion's replaced text begins.
                        val completionStartOffset = cell?.start ?: return@forEach
                        val startToken = cell.startToken
                        // The word sequence runs from that cell's first token through this cell's
                        // clamped stopToken, so earlier cells join this cell's text in one match.
                        // If that start token is past the end, the iterator is not moved and
                        // searches from the root.
                        if (startToken < tokens.size) {
                            val wordSequence = charIterableFactory.createWordsIterable(tokens, startToken, Math.min(tokens.size - 1, stopToken), stopOffset)
                            iterator.move(wordSequence)
                        }
                        val descendantValues = iterator.getDescendantValues(predicate)
                        val suggestables = prefixTrees.sort(treeKey, descendantValues).iterator()
                        while (suggestables.hasNext()) {
                            val suggestable = suggestables.next() as Suggestable
                            // A false return from the collector ends the entire search at once,
                            // across the remaining cells and tree keys. The text passed runs from
                            // the searched cell's first token to the caret.
                            if (!collector.addSuggestable(suggestable, getText(startToken, pos), completionStartOffset, completionEndOffset)) return collector
                        }
                    }
        }
        return collector
    }

    /**
     * Accepts any CommandType value; it is one branch of the OrPredicate used for general
     * suggestions.
     */
    class AcceptCommandTypePredicate : IPredicate {
        override fun matches(value: Any?) = value is CommandType
    }

    class AcceptLinkTypePredicate : IPredicate {
        override fun matches(value: Any?) = value is LinkCommand
    }

    companion object {

        /**
         * Number of cells before this one whose text is also tried as the start of a match.
         */
        const val LOOK_BACK_SUGGEST_CELLS = 3

        /**
         * A single shared instance held in a mutable companion field, used by every cell.
         */
        internal var COMMAND_TYPE_PREDICATE: AcceptCommandTypePredicate = AcceptCommandTypePredicate()

        internal var LINK_TYPE_PREDICATE: AcceptLinkTypePredicate = AcceptLinkTypePredicate()
    }

}

// Stand-in for the host's parser implementation (jetbrains.youtrack.parser.impl): the tokenizer, a
// case-insensitive prefix tree, trees computed from the store on each walk, and typed predicates.
package jetbrains.youtrack.parser.impl

import jetbrains.youtrack.parser.api.IPredicate
import jetbrains.youtrack.parser.api.IWord
import jetbrains.youtrack.parser.api.PrefixIterable
import jetbrains.youtrack.parser.api.PrefixIterator
import jetbrains.youtrack.parser.api.WordType

data class Word(override val word: String, override val startOffset: Int, override val type: WordType) : IWord {
    override val endOffset get() = startOffset + word.length
}

object WordStringUtil {
    private const val SEPARATORS = ":-,;()[]{}\"'=<>/\\!?"

    /** Words are runs of other characters; every whitespace character and every separator is a word of its own. */
    @JvmStatic
    fun toWords(text: String): List<IWord> {
        val words = mutableListOf<IWord>()
        var start = 0
        while (start < text.length) {
            val c = text[start]
            val end = when {
                c.isWhitespace() || c in SEPARATORS -> start + 1
                else -> (start until text.length).firstOrNull { text[it].isWhitespace() || text[it] in SEPARATORS } ?: text.length
            }
            val type = when {
                c.isWhitespace() -> WordType.SPACE
                c in SEPARATORS -> WordType.SEPARATOR
                else -> WordType.WORD
            }
            words.add(Word(text.substring(start, end), start, type))
            start = end
        }
        return words
    }

    @JvmStatic
    fun toWords(text: String, @Suppress("UNUSED_PARAMETER") keepSpaces: Boolean, @Suppress("UNUSED_PARAMETER") keepQuotes: Boolean) = toWords(text)

    /** The text of the words from start to end, both included and kept within the list. */
    @JvmStatic
    fun toString(words: List<IWord>, start: Int, end: Int): String =
        (maxOf(start, 0)..minOf(end, words.size - 1)).joinToString("") { words[it].word }

    /** The words from start to end that are not spaces; null without words. */
    @JvmStatic
    fun toStrings(words: List<IWord>?, start: Int, end: Int): Array<String>? = words?.let {
        (maxOf(start, 0)..minOf(end, it.size - 1)).map { i -> it[i] }.filter { w -> w.type != WordType.SPACE }.map { w -> w.word }.toTypedArray()
    }
}

/**
 * A trie whose keys are compared without case; one key may hold several values. Values come out
 * in the order they were added.
 */
open class PrefixTree<T> : PrefixIterable<T> {
    private class Node<T> {
        val children = hashMapOf<Char, Node<T>>()
        val values = mutableListOf<Pair<Long, T>>()
    }

    private val root = Node<T>()
    private var added = 0L

    @Synchronized
    fun add(key: String, value: T) {
        var node = root
        for (c in key.lowercase()) node = node.children.getOrPut(c) { Node() }
        node.values.add(added++ to value)
    }

    @Synchronized
    fun remove(key: String, predicate: IPredicate?) {
        var node: Node<T>? = root
        for (c in key.lowercase()) node = node?.children?.get(c)
        node?.values?.removeIf { predicate == null || predicate.matches(it.second) }
    }

    /** A walk that goes where no key goes ends there and finds nothing. */
    override fun prefixIterator(): PrefixIterator<T> = object : PrefixIterator<T> {
        private var node: Node<T>? = root

        override fun move(chars: CharSequence): Boolean {
            for (c in chars.toString().lowercase()) node = node?.children?.get(c)
            return node != null
        }

        override fun getValues(predicate: IPredicate?) = node?.values.orEmpty().map { it.second }.filter { predicate == null || predicate.matches(it) }

        override fun getDescendantValues(predicate: IPredicate?): Iterable<T> {
            val found = mutableListOf<Pair<Long, T>>()
            fun collect(n: Node<T>) {
                found.addAll(n.values)
                n.children.values.forEach { collect(it) }
            }
            node?.let { collect(it) }
            return found.sortedBy { it.first }.map { it.second }.filter { predicate == null || predicate.matches(it) }
        }
    }
}

/** A tree whose entries are read afresh from the store each time it is walked. */
class ComputedPrefixTree<T>(private val entries: () -> Iterable<Pair<String, T>>) : PrefixIterable<T> {
    override fun prefixIterator() = PrefixTree<T>().apply { entries().forEach { (key, value) -> add(key, value) } }.prefixIterator()
}

/** A tree of every text that parse accepts; allowed says which texts may still grow into one. */
class ParsingPrefixTree<T>(private val allowed: Regex, private val parse: (String) -> T?) : PrefixIterable<T> {
    override fun prefixIterator(): PrefixIterator<T> = object : PrefixIterator<T> {
        private var text: String? = ""

        override fun move(chars: CharSequence): Boolean {
            text = text?.let { it + chars }?.takeIf { allowed.matches(it) }
            return text != null
        }

        override fun getValues(predicate: IPredicate?) =
            listOfNotNull(text?.let(parse)).filter { predicate == null || predicate.matches(it) }

        override fun getDescendantValues(predicate: IPredicate?) = getValues(predicate)
    }
}

abstract class TypedPredicate<T>(private val type: Class<T>) : IPredicate {
    abstract fun doMatches(value: T?): Boolean
    override fun matches(value: Any?) = type.isInstance(value) && doMatches(type.cast(value))
}

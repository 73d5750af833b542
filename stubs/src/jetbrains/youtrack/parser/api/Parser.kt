// Stand-in for the host's parser API (jetbrains.youtrack.parser.api): words of a command text,
// prefix trees and their keys, and value predicates.
package jetbrains.youtrack.parser.api

fun interface IPredicate {
    fun matches(value: Any?): Boolean
}

enum class WordType { WORD, SPACE, SEPARATOR }

interface IWord {
    val word: String
    val startOffset: Int
    /** Exclusive. */
    val endOffset: Int
    val type: WordType
}

/** A key of a prefix tree in the host's tree registry. */
interface PrefixIterableKey<T>

/** A key that is equal only to itself. */
interface IdentityPrefixCollectionKey<T> : PrefixIterableKey<T>

enum class TreeKeyLocation { NONE, PREFIX, SUFFIX }

interface PrefixIterable<T> {
    fun prefixIterator(): PrefixIterator<T>
}

/** Walks a prefix tree one piece of text at a time. */
interface PrefixIterator<T> {
    /** False when no key goes on with this text. */
    fun move(chars: CharSequence): Boolean
    fun getValues(predicate: IPredicate?): Iterable<T>
    fun getDescendantValues(predicate: IPredicate?): Iterable<T>
}

interface IPrefixTreesData {
    fun <T> getTree(key: PrefixIterableKey<T>): PrefixIterable<T>
    val filterTreeKeys: Iterable<PrefixIterableKey<*>>
    fun sort(key: PrefixIterableKey<*>, values: Iterable<*>): Iterable<*>
    fun min(key: PrefixIterableKey<*>, values: List<*>?): Any?
}

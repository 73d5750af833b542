// Stand-in for the host's keyword trees (jetbrains.charisma.keyword): the registry of prefix trees
// that the command parser reads, its factories, and the host's predefined command fields.
package jetbrains.charisma.keyword

import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IPrefixTreeCreator
import jetbrains.youtrack.api.parser.IPrefixTreeInstaller
import jetbrains.youtrack.api.parser.IPrefixTrees
import jetbrains.youtrack.host.HostFields
import jetbrains.youtrack.parser.api.IPrefixTreesData
import jetbrains.youtrack.parser.api.IWord
import jetbrains.youtrack.parser.api.PrefixIterable
import jetbrains.youtrack.parser.api.PrefixIterableKey
import jetbrains.youtrack.parser.api.TreeKeyLocation
import jetbrains.youtrack.parser.impl.PrefixTree
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read

class PrefixTrees : IPrefixTrees, IPrefixTreesData {
    private val lock = ReentrantReadWriteLock()
    private val trees = linkedMapOf<PrefixIterableKey<*>, PrefixIterable<*>>()
    override var filterTreeKeys: List<PrefixIterableKey<*>> = emptyList()

    @Volatile
    var isInited = false
        private set

    override fun <T> putTree(key: PrefixIterableKey<T>, tree: PrefixIterable<T>, prefix: TreeKeyLocation, suffix: TreeKeyLocation, comparator: Comparator<*>?) {
        trees[key] = tree
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T> getTree(key: PrefixIterableKey<T>): PrefixIterable<T> =
        trees[key] as PrefixIterable<T>? ?: throw IllegalArgumentException("No prefix tree for $key")

    /** Trees give their values in key order already. */
    override fun sort(key: PrefixIterableKey<*>, values: Iterable<*>): Iterable<*> = values

    override fun min(key: PrefixIterableKey<*>, values: List<*>?): Any? = values?.firstOrNull()

    fun read(block: (IPrefixTreesData) -> Any?): Any? = lock.read { block(this) }

    /** The host's start-up: every creator adds its trees, then every installer fills them. */
    fun init(creators: Collection<IPrefixTreeCreator>, installers: Collection<IPrefixTreeInstaller>) {
        lock.writeLock().lock()
        try {
            trees.clear()
            creators.sortedBy { it.ordinal }.forEach { it.addPrefixTreeTo(this) }
        } finally {
            lock.writeLock().unlock()
        }
        installers.sortedBy { it.ordinal }.forEach { it.install() }
        isInited = true
    }
}

val prefixTrees = PrefixTrees()

object PrefixIterableFactory {
    fun <T> createPrefixTree(): PrefixIterable<T> = PrefixTree()
}

val prefixIterableFactory = PrefixIterableFactory

object CharIterableFactory {
    fun createCharSequenceIterable(text: String): CharSequence = text

    /** The words from start to end; the last one only up to stopOffset characters. */
    fun createWordsIterable(words: List<IWord>, start: Int, end: Int, stopOffset: Int): CharSequence =
        (start until end).joinToString("") { words[it].word } + words[end].word.take(stopOffset)
}

val charIterableFactory = CharIterableFactory

val predefinedFieldProject: IField get() = HostFields.project
val predefinedFieldStar: IField get() = HostFields.star
val predefinedFieldTag: IField get() = HostFields.tag
val predefinedFieldWork: IField get() = HostFields.work
val predefinedFieldVisibleTo: IField get() = HostFields.visibleTo

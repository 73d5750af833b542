// Stand-in for the host's field nodes and tree installer (jetbrains.charisma.parser.filter).
package jetbrains.charisma.parser.filter

import jetbrains.charisma.keyword.prefixTrees as hostPrefixTrees
import jetbrains.youtrack.api.context.ICommandContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.LocalContext
import jetbrains.youtrack.api.parser.Suggestable
import jetbrains.youtrack.api.parser.Suggestion
import jetbrains.youtrack.api.parser.SuggestionType
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.parser.api.IPredicate
import jetbrains.youtrack.parser.api.PrefixIterableKey
import jetbrains.youtrack.parser.impl.PrefixTree

/** A name of a field; isCommand tells whether commands may use it. */
class Alias(val alias: String, val isCommand: Boolean = true)

/** A field name in the tree of field names. */
abstract class BaseFieldNode<T>(val field: IField, val alias: Alias) : Suggestable {
    open val isPrimary: Boolean get() = true

    fun getSuggestion(projects: Set<XdProject>, matching: String, completionStart: Int, completionEnd: Int, description: String): Suggestion? {
        val start = alias.alias.indexOf(matching, ignoreCase = true).coerceAtLeast(0)
        return Suggestion(alias.alias, description, completionStart, completionEnd, start, start + matching.length, SuggestionType.CATEGORY_VALUE)
    }

    override fun getSuggestion(context: LocalContext, matching: String, completionStart: Int, completionEnd: Int) =
        getSuggestion(context.projects, matching, completionStart, completionEnd, field.presentation)
}

/** A field name of a field that only some users may change. */
abstract class WriteableFieldNode(field: IField, alias: Alias) : BaseFieldNode<IField>(field, alias) {
    abstract fun getWritableProjects(context: ICommandContext): Collection<XdProject>
    fun isWriteAccessibleInProjects(context: ICommandContext) = getWritableProjects(context).containsAll(context.projects)
}

/** Adds and removes named values in a tree of the host's registry. */
abstract class PrefixTreeInstaller<K, V>(@Suppress("UNUSED_PARAMETER") key: PrefixIterableKey<*>) {
    protected val prefixTrees get() = hostPrefixTrees

    @Suppress("UNCHECKED_CAST")
    private fun tree(key: PrefixIterableKey<*>) = prefixTrees.getTree(key as PrefixIterableKey<V>) as PrefixTree<V>

    fun add(key: PrefixIterableKey<*>, name: String, value: V) = tree(key).add(name, value)

    /** Removes the values of that name that the predicate accepts, or all of them without one. */
    fun remove(key: PrefixIterableKey<*>, name: String, predicate: IPredicate?) = tree(key).remove(name, predicate)
}

// Stand-in for the host's command-parser API (jetbrains.youtrack.api.parser): suggestables, the
// tree registry seen by tree creators and installers, and the suggestion context.
package jetbrains.youtrack.api.parser

import jetbrains.youtrack.api.context.ICommandContext
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.parser.api.PrefixIterable
import jetbrains.youtrack.parser.api.PrefixIterableKey
import jetbrains.youtrack.parser.api.TreeKeyLocation

enum class SuggestionType { COMMAND_TYPE, CATEGORY_VALUE }

/** Something a prefix tree holds that can be offered as a completion. */
interface Suggestable {
    fun getSuggestion(context: LocalContext, matching: String, completionStart: Int, completionEnd: Int): Suggestion?
    val containsKeyWords: Boolean get() = false
}

class LocalContext(val projects: Set<XdProject>, val issue: Any?, val commandContext: ICommandContext?)

interface IPrefixTrees {
    fun <T> putTree(key: PrefixIterableKey<T>, tree: PrefixIterable<T>, prefix: TreeKeyLocation, suffix: TreeKeyLocation, comparator: Comparator<*>?)
}

/** Adds trees at host start-up, in the order of ordinal. */
interface IPrefixTreeCreator {
    val ordinal: Int
    fun addPrefixTreeTo(trees: IPrefixTrees)
}

/** Fills trees at host start-up, after every creator, in the order of ordinal. */
interface IPrefixTreeInstaller {
    val ordinal: Int
    fun install()
}

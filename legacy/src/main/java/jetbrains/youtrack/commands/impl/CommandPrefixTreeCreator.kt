/*
 * Registers a new, empty prefix tree under the shared commands key, with no key location on either
 * side and a null last argument, for command installers to fill.
 */
package jetbrains.youtrack.commands.impl

import jetbrains.youtrack.api.parser.IPrefixTreeCreator
import jetbrains.youtrack.api.parser.IPrefixTrees
import jetbrains.youtrack.api.parser.TreeKeyLocation
import jetbrains.youtrack.parser.prefixTree.PrefixIterable
import jetbrains.youtrack.parser.prefixTree.PrefixTree
import org.springframework.stereotype.Component

@Component
internal class CommandPrefixTreeCreator : IPrefixTreeCreator {

    override fun getOrdinal() = 110

    override fun addPrefixTreeTo(trees: IPrefixTrees) {
        trees.putTree(CommandPrefixTreeUtil.COMMANDS_TREE_KEY, PrefixTree() as PrefixIterable<Any?>, TreeKeyLocation.NONE, TreeKeyLocation.NONE, null)
    }
}

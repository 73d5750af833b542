/*
 * Registers an empty prefix tree of CommandType values under the command tree key whenever a
 * prefix-tree set is assembled, and CommandsInstaller adds its entries under that same key. The
 * key is a lateinit Spring field, so addPrefixTreeTo must not run before injection.
 */
package jetbrains.youtrack.commands.plugin

import jetbrains.charisma.keyword.prefixIterableFactory
import jetbrains.youtrack.api.parser.IPrefixTreeCreator
import jetbrains.youtrack.api.parser.IPrefixTrees
import jetbrains.youtrack.commands.impl.type.CommandType
import jetbrains.youtrack.parser.api.TreeKeyLocation
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class CommandPrefixTreeCreator : IPrefixTreeCreator {
    override val ordinal: Int = 110

    @Autowired
    lateinit var commandTreeKey: CommandTreeKey

    override fun addPrefixTreeTo(trees: IPrefixTrees) {
        trees.putTree(commandTreeKey, prefixIterableFactory.createPrefixTree<CommandType>(), TreeKeyLocation.NONE, TreeKeyLocation.NONE, null)
    }
}

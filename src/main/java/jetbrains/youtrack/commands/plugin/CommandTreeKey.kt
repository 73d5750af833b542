/*
 * Spring-managed key with no members of its own that identifies the prefix tree holding command
 * types.
 */
package jetbrains.youtrack.commands.plugin

import jetbrains.youtrack.commands.impl.type.CommandType
import jetbrains.youtrack.parser.api.IdentityPrefixCollectionKey
import org.springframework.stereotype.Component

@Component
open class CommandTreeKey : IdentityPrefixCollectionKey<CommandType>

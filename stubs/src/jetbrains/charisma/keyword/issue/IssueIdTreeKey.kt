// Stand-in for the host's issue id tree key (jetbrains.charisma.keyword.issue), the bean "issueIdTreeKey".
package jetbrains.charisma.keyword.issue

import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.parser.api.IdentityPrefixCollectionKey

class IssueIdTreeKey : IdentityPrefixCollectionKey<IFieldValue<XdIssue>>

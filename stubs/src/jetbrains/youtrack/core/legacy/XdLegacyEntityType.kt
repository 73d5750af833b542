// Stand-in for the host's entity types of classes that also had an older persistent class
// (jetbrains.youtrack.core.legacy); I is that older class.
package jetbrains.youtrack.core.legacy

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType

abstract class XdLegacyEntityType<I, T : XdEntity> : XdNaturalEntityType<T>()

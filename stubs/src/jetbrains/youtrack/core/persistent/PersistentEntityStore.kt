// Stand-in for the host's persistent store handle (jetbrains.youtrack.core.persistent).
package jetbrains.youtrack.core.persistent

import jetbrains.exodus.entitystore.InMemoryEntityStore

val persistentEntityStore get() = InMemoryEntityStore

// Stand-in for the host's core functions (jetbrains.youtrack.core): logic errors and units of work
// on the in-memory store. Changes are applied at once; flush() ends a change set.
package jetbrains.youtrack.core

import jetbrains.exodus.entitystore.InMemoryEntityStore

open class LogicException(message: String) : RuntimeException(message)

fun flush() = InMemoryEntityStore.flush()

/** Runs the block inside the unit of work of the request or test that calls it. */
fun <T> transactional(block: () -> T): T = block()

// Stand-in for the host's iterable helpers (jetbrains.charisma.main).
package jetbrains.charisma.main

fun Iterable<*>.isEmpty() = !iterator().hasNext()
fun Iterable<*>.isNotEmpty() = iterator().hasNext()
val Iterable<*>.size: Int get() = count()

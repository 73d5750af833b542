// Stand-in for the host's event markers (jetbrains.youtrack.api.events): a mark set on the current
// thread while some work runs, such as a silent command.
package jetbrains.youtrack.api.events

class EventMarker {
    private val depth = ThreadLocal.withInitial { 0 }

    fun add() = depth.set(depth.get() + 1)
    fun remove() = depth.set(maxOf(0, depth.get() - 1))
    val isSet: Boolean get() = depth.get() > 0
}

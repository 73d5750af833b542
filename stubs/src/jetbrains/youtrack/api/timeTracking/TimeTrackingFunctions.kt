// Stand-in for the host's function form of the time tracking provider (jetbrains.youtrack.api.timeTracking).
package jetbrains.youtrack.api.timeTracking

fun getTimeTrackingProvider(): TimeTrackingProvider = timeTrackingProvider

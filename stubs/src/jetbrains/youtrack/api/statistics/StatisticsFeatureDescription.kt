// Stand-in for the host's usage statistics (jetbrains.youtrack.api.statistics): a counted feature.
package jetbrains.youtrack.api.statistics

data class StatisticsFeatureDescription(val group: String, val feature: String)

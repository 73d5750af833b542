/*
 * Registers two statistics feature descriptions as Spring beans under the same command dialog
 * group, one for silent apply and one for ordinary apply.
 */
package jetbrains.youtrack.commands.statistics

import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class CommandsStatisticsConfiguration {
    @Bean
    fun featureCommandSilentApply() = StatisticsFeatureDescription("commandDialog", "silentApply")

    @Bean
    fun featureCommandApply() = StatisticsFeatureDescription("commandDialog", "commandApply")
}

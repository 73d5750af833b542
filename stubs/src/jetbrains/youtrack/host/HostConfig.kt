// Stand-in for the host's Spring set-up (part of the example host): the host beans the module looks
// up by name or has injected, and the scan of the module's own components.
package jetbrains.youtrack.host

import jetbrains.charisma.persistence.user.CurrentUserProvider
import jetbrains.exodus.entitystore.InMemoryEntityStore
import jetbrains.mps.internationalization.runtime.Localizer
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager
import jetbrains.youtrack.api.security.IssueSecurityService
import jetbrains.youtrack.api.workflow.configuration.DocumentProjectChangeListeners
import jetbrains.youtrack.core.security.Permissions
import jetbrains.youtrack.parser.api.WordStringUtil
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.textindex.TextIndexManagerCompat
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.ComponentScan
import org.springframework.context.annotation.Configuration

@Configuration
@ComponentScan("jetbrains.youtrack.commands")
class HostConfig {
    @Bean fun localizer() = Localizer()
    @Bean fun principalManager(): PrincipalManager = PrincipalManager.INSTANCE
    @Bean fun currentUser() = CurrentUserProvider()
    @Bean fun permissions() = Permissions()
    @Bean fun issueSecurityService() = IssueSecurityService()
    @Bean fun wordStringUtil() = WordStringUtil()
    @Bean fun textIndexManager() = TextIndexManagerCompat()
    @Bean fun transientChangesMultiplexer() = InMemoryEntityStore.multiplexer
    @Bean fun workflowDocumentProjectChangeListeners() = DocumentProjectChangeListeners()
    @Bean fun applicationMetaData() = XdApplicationMetaData
    @Bean fun categoryTreeKey() = HostTreeKeys.category
    @Bean fun issueIdTreeKey() = HostTreeKeys.issueId
    @Bean fun dateTimeTreeKey() = HostTreeKeys.dateTime
    @Bean fun datePeriodTreeKey() = HostTreeKeys.datePeriod
    @Bean fun relativeDateTreeKey() = HostTreeKeys.relativeDate
    @Bean fun periodTreeKey() = HostTreeKeys.period
    @Bean fun workTypesTreeKey() = HostTreeKeys.workTypes
    @Bean fun hostPrefixTreeCreator() = HostPrefixTreeCreator()
    @Bean fun newBundleValueQuickFixProvider() = NewBundleValueQuickFixProvider()
    @Bean fun fieldValueCommandProvider() = FieldValueCommandProvider()
    @Bean fun notifications() = Notifications(InMemoryEntityStore.multiplexer)
}

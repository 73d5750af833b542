/*
 * Spring component named issueCommandProviders that receives every IssueCommandProvider bean as a
 * list through field injection.
 */
package jetbrains.youtrack.commands.service

import jetbrains.youtrack.api.commands.IssueCommandProvider
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component("issueCommandProviders")
open class IssueCommandProviders {
    @Autowired
    lateinit var providers: List<IssueCommandProvider>
}

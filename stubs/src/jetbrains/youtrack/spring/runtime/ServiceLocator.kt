// Stand-in for the host's bean lookup (jetbrains.youtrack.spring.runtime) over the Spring context
// that the example host (or a test) starts.
package jetbrains.youtrack.spring.runtime

import org.springframework.context.ApplicationContext

object ServiceLocator {
    @Volatile
    var context: ApplicationContext? = null

    private val beans get() = context ?: throw IllegalStateException("The host's Spring context is not started")

    @JvmStatic
    fun getBean(name: String): Any = beans.getBean(name)

    @JvmStatic
    fun getOptionalBean(name: String): Any? = if (beans.containsBean(name)) beans.getBean(name) else null
}

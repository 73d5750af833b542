// Stand-in for the host's request access (jetbrains.youtrack.spring.controller): the request that
// the current thread serves, as the example host's REST layer records it.
package jetbrains.youtrack.spring.controller

class Request(val contextPath: String)

object BaseApplication {
    private val request = ThreadLocal<Request?>()

    fun setRequest(value: Request?) = request.set(value)

    fun getNotNullRequest(): Request = request.get() ?: throw IllegalStateException("No request is being served")
}

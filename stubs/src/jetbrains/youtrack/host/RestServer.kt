// Stand-in for the host's REST layers (part of the example host): Jersey serves the module's newer
// resources under /api and the older ones under /rest on 127.0.0.1. It reads and writes the REST
// entities as JSON, names the user of a request by the X-User header (the sign-in stand-in; without
// it the request is the guest's), turns errors into statuses, and flushes the store after each request.
package jetbrains.youtrack.host

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.pojo.MapPOJO
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager
import jetbrains.youtrack.commands.rest.CommandResource
import jetbrains.youtrack.commands.rest.IssueResource
import jetbrains.youtrack.commands.rest.MentionSuggestResource
import jetbrains.youtrack.core.LogicException
import jetbrains.youtrack.core.flush
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.util.SingletonEntity
import jetbrains.youtrack.spring.controller.BaseApplication
import jetbrains.youtrack.spring.controller.Request
import org.glassfish.jersey.jackson.JacksonFeature
import org.glassfish.jersey.jdkhttp.JdkHttpHandlerContainer
import org.glassfish.jersey.server.ContainerFactory
import org.glassfish.jersey.server.ResourceConfig
import org.glassfish.jersey.server.ServerProperties
import org.springframework.context.ApplicationContext
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.Type
import java.net.InetSocketAddress
import javax.ws.rs.Consumes
import javax.ws.rs.Produces
import javax.ws.rs.WebApplicationException
import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerRequestFilter
import javax.ws.rs.container.ContainerResponseContext
import javax.ws.rs.container.ContainerResponseFilter
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.MultivaluedMap
import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.MessageBodyReader
import javax.ws.rs.ext.MessageBodyWriter
import javax.ws.rs.ext.ParamConverter
import javax.ws.rs.ext.ParamConverterProvider
import kotlin.reflect.KVisibility
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.javaGetter
import jetbrains.gap.resource.Entity as RestEntity

private val json = ObjectMapper()

/** Reads a request body into the raw entity that resources adapt; an empty body is null. */
@Consumes(MediaType.APPLICATION_JSON)
class RestEntityReader : MessageBodyReader<RestEntity> {
    override fun isReadable(type: Class<*>, genericType: Type, annotations: Array<out Annotation>, mediaType: MediaType) = type == RestEntity::class.java

    @Suppress("UNCHECKED_CAST")
    override fun readFrom(type: Class<RestEntity>, genericType: Type, annotations: Array<out Annotation>, mediaType: MediaType,
                          headers: MultivaluedMap<String, String>, input: InputStream): RestEntity? {
        val text = input.readBytes().toString(Charsets.UTF_8)
        return if (text.isBlank()) null else MapPOJO(json.readValue(text, LinkedHashMap::class.java) as MutableMap<String, Any?>)
    }
}

/** Writes entities, and lists of them, with every public property that has a value. */
@Produces(MediaType.APPLICATION_JSON)
class RestEntityWriter : MessageBodyWriter<Any> {
    override fun isWriteable(type: Class<*>, genericType: Type, annotations: Array<out Annotation>, mediaType: MediaType) =
        RestEntity::class.java.isAssignableFrom(type) || Collection::class.java.isAssignableFrom(type) && genericType.typeName.contains("gap.resource.Entity")

    override fun writeTo(value: Any, type: Class<*>, genericType: Type, annotations: Array<out Annotation>, mediaType: MediaType,
                         headers: MultivaluedMap<String, Any>, output: OutputStream) = json.writeValue(output, toJson(value, 0))

    fun toJson(value: Any?, depth: Int): Any? = when {
        value is Iterable<*> -> value.map { toJson(it, depth) }
        value !is RestEntity || depth > 4 -> value
        else -> linkedMapOf<String, Any?>("\$type" to value.javaClass.simpleName).apply {
            if (value is SingletonEntity) put("id", value.getId())
            if (value is DatabaseEntity) put("id", value.id)
            value::class.memberProperties.filter { it.visibility == KVisibility.PUBLIC && it.javaGetter?.isAnnotationPresent(JsonIgnore::class.java) == false }
                .sortedBy { it.name }
                .forEach { property ->
                    if (property.name == "xdEntity") return@forEach
                    runCatching { property.getter.call(value) }.getOrNull()?.let { put(property.name, toJson(it, depth + 1)) }
                }
        }
    }
}

/** The older layer's @Transformer("issueById"): an issue path parameter, by readable id or entity id. */
class IssueParamConverterProvider : ParamConverterProvider {
    @Suppress("UNCHECKED_CAST")
    override fun <T : Any?> getConverter(rawType: Class<T>, genericType: Type?, annotations: Array<out Annotation>?): ParamConverter<T>? =
        if (rawType != Entity::class.java) null else object : ParamConverter<Entity?> {
            override fun fromString(value: String): Entity? = (XdIssue.findById(value)
                ?: XdIssue.all().entityIterable.firstOrNull { it.id.toString() == value }?.let { XdIssue.wrap(it) })?.entity
            override fun toString(value: Entity?) = value.toString()
        } as ParamConverter<T>
}

/** Names the user of each request; what a request set stays until the next one starts, so answers are written as its user. */
class SignInFilter : ContainerRequestFilter, ContainerResponseFilter {
    override fun filter(request: ContainerRequestContext) {
        PrincipalManager.INSTANCE.unsetTemporaryServerPrincipal()
        val login = request.getHeaderString("X-User")
        PrincipalManager.INSTANCE.setUser(login?.let { XdUser.findUser(it) ?: throw WebApplicationException("Unknown user $it", 401) })
        BaseApplication.setRequest(Request(request.uriInfo.baseUri.path.removeSuffix("/").substringBeforeLast("/")))
    }

    override fun filter(request: ContainerRequestContext, response: ContainerResponseContext) = flush()
}

class ErrorMapper : ExceptionMapper<Throwable> {
    override fun toResponse(error: Throwable): Response {
        val status = when (error) {
            is WebApplicationException -> error.response.status
            is IllegalArgumentException, is LogicException, is LocalizedLogicException -> 400
            is SecurityException -> 403
            else -> 500
        }
        return Response.status(status).type(MediaType.APPLICATION_JSON_TYPE)
            .entity(json.writeValueAsString(mapOf("error" to Response.Status.fromStatusCode(status)?.reasonPhrase, "error_description" to error.message)))
            .build()
    }
}

/** The newer layer writes its entities itself; the older one has Jackson write its answers. */
private fun config(older: Boolean, vararg resources: Any) = ResourceConfig().apply {
    resources.forEach { if (it is Class<*>) register(it) else register(it) }
    if (older) register(JacksonFeature::class.java) else property(ServerProperties.FEATURE_AUTO_DISCOVERY_DISABLE, true)
    register(RestEntityReader::class.java)
    register(RestEntityWriter::class.java)
    register(IssueParamConverterProvider::class.java)
    register(SignInFilter::class.java)
    register(ErrorMapper::class.java)
}

/** Serves the newer resources under /api and the older ones under /rest. */
fun serve(spring: ApplicationContext, port: Int): HttpServer {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/api", ContainerFactory.createContainer(HttpHandler::class.java, config(false, spring.getBean(CommandResource::class.java))))
    server.createContext("/rest", ContainerFactory.createContainer(HttpHandler::class.java,
        config(true, IssueResource::class.java, spring.getBean(MentionSuggestResource::class.java))))
    server.start()
    return server
}

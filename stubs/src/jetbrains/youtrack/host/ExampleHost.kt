// The example host (part of the stand-in, not the real server): loads the demo data into the
// in-memory store, starts Spring on the module's components and the stand-in's beans, runs the
// host's start-up (every IPrefixTreeCreator adds its tree, every IPrefixTreeInstaller installs) and
// serves the REST resources. Settings: port (-Dport or PORT, 8080) and data file (-Ddata or
// DEMO_DATA, the built-in demo-data.json).
package jetbrains.youtrack.host

import jetbrains.charisma.keyword.prefixTrees
import jetbrains.youtrack.api.parser.IPrefixTreeCreator
import jetbrains.youtrack.api.parser.IPrefixTreeInstaller
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import java.io.File
import java.io.InputStream

fun startHost(data: InputStream): AnnotationConfigApplicationContext {
    ServiceLocator.context?.let { (it as AnnotationConfigApplicationContext).close() }
    DemoData.load(data)
    val spring = AnnotationConfigApplicationContext()
    ServiceLocator.context = spring
    spring.register(HostConfig::class.java)
    spring.refresh()
    prefixTrees.init(spring.getBeansOfType(IPrefixTreeCreator::class.java).values, spring.getBeansOfType(IPrefixTreeInstaller::class.java).values)
    return spring
}

fun demoData(): InputStream = (System.getProperty("data") ?: System.getenv("DEMO_DATA"))?.let { File(it).inputStream() }
    ?: HostConfig::class.java.getResourceAsStream("/demo-data.json")!!

fun main() {
    val port = (System.getProperty("port") ?: System.getenv("PORT"))?.toInt() ?: 8080
    val spring = startHost(demoData())
    serve(spring, port)
    println("Example host on http://127.0.0.1:$port: /api (newer resources), /rest (older ones); name the user with the X-User header")
    Thread.currentThread().join()
}

// Stand-in for the host's REST documentation model (jetbrains.youtrack.gaprest.doc.model): the
// container that documentation builders fill, and the doc entries of entities, properties,
// resources and methods.
package jetbrains.youtrack.gaprest.doc.model

import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

/** Collects the paragraphs of a doc text; a block's own string result is a paragraph too. */
class GapDocStringBuilder {
    val paragraphs = mutableListOf<String>()

    fun build(block: GapDocStringBuilder.() -> Any?): String {
        (block() as? String)?.let { paragraphs.add(it) }
        return paragraphs.joinToString("\n")
    }
}

fun GapDocStringBuilder.p(text: () -> String) {
    paragraphs.add(text())
}

/** Doc texts, read from the container's sample files where asked. */
class GapDocContainer(private val samplesPath: String = "/restdoc/") {
    val entities = mutableListOf<GapEntityDocRef>()
    val resources = mutableListOf<GapRootResourceDocRef>()

    fun readFile(name: String): String = javaClass.getResourceAsStream(samplesPath + name)?.use { it.readBytes().toString(Charsets.UTF_8) }
        ?: throw IllegalArgumentException("No documentation file $name")
}

abstract class GapDocRef {
    var doc: String = ""
        private set

    fun doc(block: GapDocStringBuilder.() -> Any?) {
        doc = GapDocStringBuilder().build(block)
    }
}

class GapEntityDocRef(val type: KClass<*>) : GapDocRef() {
    val properties = mutableListOf<GapPropertyDocRef>()
}

class GapPropertyDocRef(val type: KClass<*>, val property: KProperty1<*, *>) : GapDocRef() {
    var isPrimary = false
        private set
    var isReadOnly = false
        private set
    var example: Any? = null
        private set

    fun primary(block: () -> Boolean) {
        isPrimary = block()
    }

    fun readOnly(block: () -> Boolean) {
        isReadOnly = block()
    }

    fun example(block: () -> Any?) {
        example = block()
    }
}

class GapRootResourceDocRef(val entity: KClass<*>, val resource: KClass<*>, val path: String? = null) : GapDocRef() {
    var title: String = ""
        private set
    val methods = mutableListOf<GapMethodDocRef>()

    fun title(block: () -> String) {
        title = block()
    }

    fun create(block: GapMethodDocRef.() -> Unit) {
        methods.add(GapMethodDocRef("POST").apply(block))
    }
}

enum class GQueryParamType { BOOLEAN, INTEGER, STRING }

class GapQueryParameterDocRef(val name: String, val type: GQueryParamType) : GapDocRef()

class GapSampleDocRef {
    var uri: String? = null
    var requestBody: String? = null
    var responseBody: String? = null
    var description: String? = null

    fun uri(block: () -> String) { uri = block() }
    fun requestBody(block: () -> String) { requestBody = block() }
    fun responseBody(block: () -> String) { responseBody = block() }
    fun description(block: () -> String) { description = block() }
}

class GapMethodDocRef(val httpMethod: String) : GapDocRef() {
    var title: String = ""
        private set
    val queryParameters = mutableListOf<GapQueryParameterDocRef>()
    val samples = mutableListOf<GapSampleDocRef>()

    fun title(block: () -> String) {
        title = block()
    }

    fun queryParameter(name: String, type: GQueryParamType, block: GapQueryParameterDocRef.() -> Unit) {
        queryParameters.add(GapQueryParameterDocRef(name, type).apply(block))
    }

    fun sample(block: GapSampleDocRef.() -> Unit) {
        samples.add(GapSampleDocRef().apply(block))
    }
}

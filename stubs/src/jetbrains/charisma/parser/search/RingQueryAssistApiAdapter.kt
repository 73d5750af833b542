// Stand-in for the host's mapping of underline styles to query-assist styles (jetbrains.charisma.parser.search).
package jetbrains.charisma.parser.search

object RingQueryAssistApiAdapter {
    fun toQueryAssistStyle(style: String): String = when (style) {
        "keyword" -> "field_name"
        "field" -> "field_value"
        "error" -> "error"
        else -> "text"
    }
}

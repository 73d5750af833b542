// Stand-in for the host's suggestion answer of the older REST API (jetbrains.charisma.restInternal).
package jetbrains.charisma.restInternal

import jetbrains.youtrack.api.parser.Suggestion

class JaxbSuggest(val prefix: String, val caret: Int, val suggestions: List<Suggestion>)

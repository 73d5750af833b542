/*
 * Fills a method documentation reference for the command suggestions endpoint with description
 * paragraphs, a title and a sample exchange. The sample pairs a URI listing the requested response
 * fields with a JSON request body whose caret sits after the three typed characters of "sta". The
 * sample response body is read from a file through the container passed to the constructor.
 */
package jetbrains.youtrack.commands.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocContainer
import jetbrains.youtrack.gaprest.doc.model.GapMethodDocRef
import jetbrains.youtrack.gaprest.doc.model.p

class CommandsRestDocSuggestionsMethod(private val container: GapDocContainer) : (GapMethodDocRef) -> Unit {
    override fun invoke(create: GapMethodDocRef) {
        create.apply {
            doc {
                p { "Get command suggestions for the specified query. Enter the command in the request body." }
                p { "Required fields: <code>query</code> - the command that you'll get suggestions for." }
            }
            title { "Read Command Suggestions" }
            sample {
                // The fields parameter picks the attributes returned for the command, its style
                // ranges and its suggestions; the parentheses are percent-encoded.
                uri { "https://example.youtrack.cloud/api/commands/assist?fields=caret,commands%28delete,description,error%29,query,styleRanges%28end,length,start,style%29,suggestions%28caret,className,comment,completionEnd,completionStart,description,group,icon,id,matchingEnd,matchingStart,option,prefix,suffix%29" }
                requestBody {
                    """
                        {
                        "query": "sta",
                        "caret": 3,
                        "issues": [ { "idReadable": "SP-32" } ]
                        }
                    """.trimIndent()
                }
                // The language comment only marks the returned text as JSON for the IDE and has no
                // runtime effect.
                responseBody { //language=JSON
                    container.readFile("suggestions-response.json")
                }
            }
        }
    }
}

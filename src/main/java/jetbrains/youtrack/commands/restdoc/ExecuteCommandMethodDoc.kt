/*
 * Fills in the documentation for the command execution method through the builder calls of the
 * GapMethodDocRef it receives. It adds two description paragraphs, a title, one boolean query
 * parameter and two request samples. Each builder block returns a string literal, except the
 * request and response bodies. Those come from JSON files read through the GapDocContainer passed
 * to the constructor. That container is the only state the class holds.
 */
package jetbrains.youtrack.commands.restdoc

import jetbrains.youtrack.gaprest.doc.model.GQueryParamType
import jetbrains.youtrack.gaprest.doc.model.GapDocContainer
import jetbrains.youtrack.gaprest.doc.model.GapMethodDocRef
import jetbrains.youtrack.gaprest.doc.model.p

class ExecuteCommandMethodDoc(private val docContainer: GapDocContainer) :
    (GapMethodDocRef) -> Unit {
    override fun invoke(create: GapMethodDocRef) {
        create.doc {
            p {
                "Applies a command to the specified issues."
            }
            p {
                "Required fields: <code>query</code> - the command to apply, <code>issues</code> (<code>id</code> or <code>idReadable</code> of at least one issue that the command will be applied to)."
            }
        }
        create.title {
            "Execute a Command"
        }
        create.queryParameter("muteUpdateNotifications", GQueryParamType.BOOLEAN) {
            doc {
                "Set this parameter to <code>true</code> if no notifications should be sent on changes made by this request. This doesn't mute notifications sent by any workflow rules. Using this parameter requires <control>Apply Commands Silently</control> permission in all projects affected by the request. Available since 2021.3."
            }
        }
        // The first sample has a request body but no responseBody block. This matches its text:
        // when fields is omitted, the server replies 200 OK with an empty body.
        create.sample {
            description {
                "A minimal request for a command requires you to send in the request body a query - the command to apply,\nand a collection of issues that should be represented at least by their IDs. For this sample minimal\nrequest without the <code>fields</code> parameter, the server sends a response with the <code>200 OK</code> status and an empty body."
            }
            uri {
                "https://example.youtrack.cloud/api/commands"
            }
            requestBody {
                docContainer.readFile("command-minimal-request-body.json")
            }
        }

        // The second sample adds a fields parameter to the URI, so it also documents a response
        // body, read from its own JSON file.
        create.sample {
            description {
                "The following request assigns the specific issue to the current user and adds a new comment with restricted visibility. The command is applied silently, without sending notifications."
            }
            uri {
                "https://example.youtrack.cloud/api/commands?fields=issues(id,idReadable),query,visibility(permittedGroups(id,name),permittedUsers(id,login))"
            }
            requestBody {
                docContainer.readFile("command-request-body.json")
            }
            responseBody {
                docContainer.readFile("command-response-body.json")
            }
        }
    }

}

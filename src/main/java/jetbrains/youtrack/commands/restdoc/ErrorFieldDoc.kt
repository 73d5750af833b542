/*
 * Returns fixed documentation text for the error field and ignores the builder argument.
 */
package jetbrains.youtrack.commands.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

object ErrorFieldDoc : (GapDocStringBuilder) -> String {
    override fun invoke(doc: GapDocStringBuilder): String {
        return "Indicates whether the command contains errors."
    }

}

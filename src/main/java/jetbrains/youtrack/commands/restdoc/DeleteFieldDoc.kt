/*
 * Returns fixed documentation text for the delete field and ignores the builder argument.
 */
package jetbrains.youtrack.commands.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

object DeleteFieldDoc : (GapDocStringBuilder) -> String {
    override fun invoke(doc: GapDocStringBuilder): String {
        return "Indicates whether the command deletes an issue."
    }

}

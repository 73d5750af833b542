/*
 * Returns fixed documentation text for the description field, noting that it holds HTML; the
 * builder is unused.
 */
package jetbrains.youtrack.commands.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

object DescriptionFieldDoc : (GapDocStringBuilder) -> String {
    override fun invoke(doc: GapDocStringBuilder): String {
        return "HTML description of the command that describes what will be done to issue as a result of this command."
    }

}

/*
 * Returns the commands resource's fixed description; the builder argument is ignored, so the
 * output never varies.
 */
package jetbrains.youtrack.commands.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

object CommandsResourceDoc : (GapDocStringBuilder) -> String {
    override fun invoke(doc: GapDocStringBuilder): String {
        return "This resource lets you apply commands to issues."
    }

}

/*
 * Supplies the fixed description text for the command suggestions REST documentation; the builder
 * argument is ignored.
 */
package jetbrains.youtrack.commands.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

object CommandsRestDocSuggestionsDescription : (GapDocStringBuilder) -> String {
    override fun invoke(doc: GapDocStringBuilder): String = "Lets you get suggestions for the currently entered command."
}

/*
 * Marks a link keyword in a parsed command as an error when the selected issues cannot be linked,
 * and swaps its text for a localized message; it passes no command type to the base cell.
 */
package jetbrains.youtrack.commands.impl.cell

import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.spring.runtime.ServiceLocator

open class LinkTypeCell(startToken: Int, endToken: Int) :
    AbstractTokensCell(startToken, endToken, null, null) {

    override val debugDescription: String
        get() = "commandType:" + text

    override val underlineStyle: String
        get() = "keyword"

    override val isError: Boolean get() {
        // Without the applicationMetaData bean no permission check runs, so the cell never errors
        // and keeps its base text.
        if (ServiceLocator.getOptionalBean("applicationMetaData") == null) {
            return false
        }
        return !context.canLinkSelectedIssues
    }

    override val text: String
        get() {
            if (ServiceLocator.getOptionalBean("applicationMetaData") == null) {
                return super.text
            }
            if (!context.canLinkSelectedIssues) {
                return localizer.localizedMsg("CommandTypeCell.You_do_not_have_permissions_to_link_selected_issues")
            }
            return super.text
        }
}

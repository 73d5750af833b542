/*
 * Represents a parse error over a token range. The cell is always an error with an error
 * underline, and its text begins with the expected description. Quick fixes are requested from a
 * service bean, using the token text the cell covers.
 */
package jetbrains.youtrack.commands.impl.cell

import jetbrains.youtrack.api.commands.CommandQuickFix
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.commands.impl.type.PredefinedCommand
import jetbrains.youtrack.commands.service.CommandQuickFixService
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.parser.impl.WordStringUtil
import jetbrains.youtrack.spring.runtime.ServiceLocator

open class UnexpectedCell : AbstractTokensCell {

    private val whatIsExpected: String

    /**
     * Both constructors start and stop the cell at the same token; the stop can later grow through
     * oneMoreToken.
     */
    constructor(tokenNum: Int, type: PredefinedCommand?, field: List<IField>?, description: String) : super(tokenNum, tokenNum, type, field) {
        whatIsExpected = description
    }

    constructor(tokenNum: Int, type: PredefinedCommand?, field: List<IField>?, description: String, addForType: PredefinedCommand?, addForField: IField?) :
            super(tokenNum, tokenNum, type, field, addForType, addForField) {
        whatIsExpected = description
    }

    /**
     * Reading this property has a side effect: each read moves stopToken one further, so the cell
     * covers one more token.
     */
    val oneMoreToken: Unit get() {
        ++stopToken
    }

    override val debugDescription: String get() {
        return "<" + text + ">"
    }

    override val isError: Boolean get() {
        return true
    }

    override val text: String get() {
        val s = StringBuilder(whatIsExpected)
        val t = super.text
        // The localized message and the found tokens are added only when the covered tokens give
        // non-empty text; otherwise the text is just the expected description.
        if (!t.isEmpty()) {
            s.append(localizer.localizedMsg("UnexpectedCell.")).append(t)
        }
        return s.toString()
    }

    override val underlineStyle: String get() {
        return "error"
    }

    override val quickFix: Collection<CommandQuickFix> get() {
        val command = command ?: return emptyList()
        val text = WordStringUtil.toString(tokens, startToken, stopToken)
        // With more than one field no fixes are offered; a null or empty field list passes a null
        // field to the service.
        if ((this.field?.size ?: 0) > 1) {
            return emptyList()
        }
        val service = ServiceLocator.getBean("commandQuickFixService") as CommandQuickFixService
        return service.provideQuickFixes(this.field?.firstOrNull(), text, command.commandList.context)
    }
}

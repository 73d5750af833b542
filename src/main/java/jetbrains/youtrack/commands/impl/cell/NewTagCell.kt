/*
 * A field-value cell over at most one field, which is in error either when its parent reports an
 * error or when the logged-in user lacks the CREATE_WATCH_FOLDER permission.
 */
package jetbrains.youtrack.commands.impl.cell

import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.commands.impl.type.PredefinedCommand
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.security

import kotlin.collections.listOfNotNull

/**
 * A null field becomes an empty field list.
 */
class NewTagCell(startToken: Int, endToken: Int, type: PredefinedCommand?, field: IField?) : FieldValueCell(startToken, endToken, type, listOfNotNull(field)) {

    override val isError: Boolean get() {
        return super.isError || !(security.hasPermission(loggedInUser, Permission.CREATE_WATCH_FOLDER))
    }
}

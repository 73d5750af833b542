// Stand-in for the host's REST users (jetbrains.charisma.persistence.user).
package jetbrains.charisma.persistence.user

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.gaprest.db.DatabaseEntity

class User(override val xdEntity: XdUser) : DatabaseEntity(xdEntity) {
    val login: String get() = xdEntity.login
    val fullName: String? get() = xdEntity.fullName
}

// Stand-in for the host's star tags (jetbrains.charisma.persistent.issueFolders): each user's
// starred issues carry that user's tag of this name.
package jetbrains.charisma.persistent.issueFolders

class StarService {
    val starName = "Star"
}

val starService = StarService()

/*
 * Supplies a localized message, looked up by a fixed key, as a no-argument string function.
 */
package jetbrains.youtrack.commands

import jetbrains.youtrack.api.l10n.LocalizationMessagesContainer
import jetbrains.youtrack.api.l10n.localize0

object Localization : LocalizationMessagesContainer {
  val humanTimeWithPreposition: () -> String by localize0("jetbrains.charisma.main.humanTimeWithPreposition")
}

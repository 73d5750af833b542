// Stand-in for the host's function form of the localizer (jetbrains.youtrack.core.l10n).
package jetbrains.youtrack.core.l10n

import jetbrains.mps.internationalization.runtime.Localizer

fun getLocalizer(): Localizer = localizer

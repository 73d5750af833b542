// Stand-in for the host's localization API (jetbrains.youtrack.api.l10n).
package jetbrains.youtrack.api.l10n

import jetbrains.youtrack.core.l10n.ILocalizer
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.persistent.XdApplicationMetaData
import java.util.Locale
import kotlin.properties.ReadOnlyProperty

/** Told when the application locale changes. */
interface ITranslator {
    fun toLocale(fromLocale: Locale, toLocale: Locale)
}

interface LocalizationMessagesContainer

fun localize0(key: String): ReadOnlyProperty<Any?, () -> String> = ReadOnlyProperty { _, _ -> { localizer.localizedMsg(key) } }

class LocalizationService {
    fun isDefaultLocale(locale: Locale) = locale == ILocalizer.DEFAULT_LOCALE
    val isDefaultLocale: Boolean get() = isDefaultLocale(XdApplicationMetaData.locale)
}

val localizationService = LocalizationService()

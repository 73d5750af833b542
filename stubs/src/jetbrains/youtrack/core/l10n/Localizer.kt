// Stand-in for the host's localization (jetbrains.youtrack.core.l10n): the localizer bean and
// messages composed of localized parts.
package jetbrains.youtrack.core.l10n

import jetbrains.mps.internationalization.runtime.Localizer
import jetbrains.youtrack.spring.runtime.ServiceLocator
import java.util.Locale

val localizer: Localizer get() = ServiceLocator.getBean("localizer") as Localizer

interface ILocalizer {
    companion object {
        val DEFAULT_LOCALE: Locale = Locale.ENGLISH
    }
}

interface LocalizationPart {
    fun localize(): String
}

class LocalizationObject(private val key: String, private vararg val args: Any?) : LocalizationPart {
    override fun localize(): String = localizer.localizedMsg(key, *args)
}

class IdentityLocalizationObject(private val text: String) : LocalizationPart {
    override fun localize() = text
}

class CompositeLocalizationObject : LocalizationPart {
    private val parts = mutableListOf<LocalizationPart>()
    fun append(part: LocalizationPart) = apply { parts.add(part) }
    override fun localize() = parts.joinToString("") { it.localize() }
}

class LocalizedLogicException(val localization: CompositeLocalizationObject) :
    jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException(localization.localize())

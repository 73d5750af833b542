// Stand-in for the host's application settings (jetbrains.youtrack.persistent): its locale and time zone.
package jetbrains.youtrack.persistent

import jetbrains.youtrack.core.l10n.ILocalizer
import org.joda.time.DateTimeZone
import java.util.Locale

class XdApplicationMetaData private constructor() {
    companion object {
        @Volatile
        var locale: Locale = ILocalizer.DEFAULT_LOCALE

        @JvmName("currentLocale")
        fun getLocale(): Locale = locale

        @Volatile
        var timezone: DateTimeZone = DateTimeZone.UTC
    }
}

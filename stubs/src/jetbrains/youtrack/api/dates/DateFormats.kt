// Stand-in for the host's date formats (jetbrains.youtrack.api.dates).
package jetbrains.youtrack.api.dates

import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

class DateFormats {
    val humanDate: DateTimeFormatter = DateTimeFormat.forPattern("d MMM yyyy")
    val parsableDateFormat: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd")

    /** A format by name: "gmailLike" is the date and time of day, as mail lists show them. */
    fun getFormatter(name: String): DateTimeFormatter = when (name) {
        "gmailLike" -> DateTimeFormat.forPattern("d MMM yyyy HH:mm")
        else -> throw IllegalArgumentException("No date format $name")
    }
}

val dateFormats = DateFormats()

// Stand-in for the host's date values (jetbrains.charisma.parser.date): a span of time in milliseconds.
package jetbrains.charisma.parser.date

data class DatePeriod(val from: Long, val to: Long)

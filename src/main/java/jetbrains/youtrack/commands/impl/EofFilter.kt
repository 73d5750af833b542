/*
 * Accepts an end-of-input event only when it equals the event passed to the constructor; the state
 * definitions use it to narrow their end-of-input rules.
 */
package jetbrains.youtrack.commands.impl

class EofFilter(private val event: CommandParserEvent.Eof) : (CommandParserEvent.Eof) -> Boolean {
    override fun invoke(eof: CommandParserEvent.Eof): Boolean {
        return eof == event
    }
}

/*
 * Parser input events: either a text token or the end of input.
 */
package jetbrains.youtrack.commands.impl

sealed class CommandParserEvent {
  class Token(val token: String) : CommandParserEvent() {
    fun isSpace() = token == " "
    fun isColon() = token == ":"
  }

  object Eof : CommandParserEvent()
}

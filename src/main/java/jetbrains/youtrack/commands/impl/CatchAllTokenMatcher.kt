/*
 * Token predicate that accepts every token by always returning true.
 */
package jetbrains.youtrack.commands.impl

internal object CatchAllTokenMatcher : (CommandParserEvent.Token) -> Boolean {

  override fun invoke(token: CommandParserEvent.Token) = true
}

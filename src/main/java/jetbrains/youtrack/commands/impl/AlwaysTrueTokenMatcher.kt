package jetbrains.youtrack.commands.impl

// matches any token
internal val AlwaysTrueTokenMatcher: CommandParserEvent.Token.() -> Boolean = { true }

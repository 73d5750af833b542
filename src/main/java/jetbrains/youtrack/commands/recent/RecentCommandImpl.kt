package jetbrains.youtrack.commands.recent

/**
 * The older persistent class of recent commands, which XdRecentCommand's entity type names.
 */
class RecentCommandImpl

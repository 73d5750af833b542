/*
 * Holds the shared string key COMMAND for the command prefix tree.
 */
package jetbrains.youtrack.commands.impl;

public class CommandPrefixTreeKey {
  public static String COMMANDS_TREE_KEY = "COMMAND";

}

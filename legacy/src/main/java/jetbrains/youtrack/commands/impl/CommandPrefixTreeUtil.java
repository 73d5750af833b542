/*
 * Holds one public, non-final static string field set to "COMMAND".
 */
package jetbrains.youtrack.commands.impl;

public class CommandPrefixTreeUtil {
  public static String COMMANDS_TREE_KEY = "COMMAND";

}

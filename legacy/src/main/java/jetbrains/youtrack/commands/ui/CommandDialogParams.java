/*
 * Holds three public static issue-count limits for the command dialog code.
 */
package jetbrains.youtrack.commands.ui;

public class CommandDialogParams {
  public static int MAX_ISSUES_TO_UPDATE = 2000;
  public static int MAX_ISSUES_TO_DELETE = 1500;
  public static int MIN_ISSUES_TO_SUGGEST_SILENT = 10;
}

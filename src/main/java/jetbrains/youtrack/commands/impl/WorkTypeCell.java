package jetbrains.youtrack.commands.impl;

/**
 * Adds nothing to WorkItemValueCell, so the same draft and project checks apply.
 */
public class WorkTypeCell extends WorkItemValueCell {
  public WorkTypeCell(int startToken, int endToken, Iterable<String> trees) {
    super(startToken, endToken, trees);
  }
}

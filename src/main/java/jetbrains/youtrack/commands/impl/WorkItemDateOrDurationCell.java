package jetbrains.youtrack.commands.impl;

class WorkItemDateOrDurationCell extends WorkItemValueCell {
  public WorkItemDateOrDurationCell(int startToken, int endToken, Iterable<String> trees) {
    super(startToken, endToken, trees);
  }

  /**
   * Unlike the Unexpected* cells, no work-type predicate is passed; the range is this cell only.
   */
  SuggestCollector addThisCellSuggestions(SuggestCollector collector, int pos) {
    int thisCellIndex = command.getCommandList().getCellIndex(this);
    return addSuggestions(collector, pos, this.trees, null, thisCellIndex, thisCellIndex);
  }
}

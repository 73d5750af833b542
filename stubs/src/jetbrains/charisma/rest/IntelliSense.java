// Stand-in for the host's completion answer of the older REST API (jetbrains.charisma.rest).
package jetbrains.charisma.rest;

import java.util.ArrayList;
import java.util.List;
import jetbrains.youtrack.parser.base.StyleRange;
import jetbrains.youtrack.parser.base.SuggestItem;

public class IntelliSense {
  private final List<SuggestItem> suggest = new ArrayList<>();
  private final List<SuggestItem> recentCommands = new ArrayList<>();
  private final List<StyleRange> highlight = new ArrayList<>();

  public IntelliSense(Iterable<? extends SuggestItem> suggest, Iterable<? extends SuggestItem> recentCommands, Iterable<StyleRange> highlight) {
    suggest.forEach(this.suggest::add);
    recentCommands.forEach(this.recentCommands::add);
    highlight.forEach(this.highlight::add);
  }

  public List<SuggestItem> getSuggest() { return suggest; }
  public List<SuggestItem> getRecentCommands() { return recentCommands; }
  public List<StyleRange> getHighlight() { return highlight; }
}

// Stand-in for the host's word utility bean of the older Java API (jetbrains.youtrack.parser.api),
// the bean "wordStringUtil".
package jetbrains.youtrack.parser.api;

import java.util.List;

public class WordStringUtil {
  public String[] toStrings(List<IWord> words, int start, int end) {
    return jetbrains.youtrack.parser.impl.WordStringUtil.toStrings(words, start, end);
  }
}

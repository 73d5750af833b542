// Stand-in for the host's search highlighting (jetbrains.charisma.smartui.highlight): a piece of
// text around the first searched word, with the searched words marked.
package jetbrains.charisma.smartui.highlight;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IssueFieldsDecorator {
  public static String getHightlighed(String text, String[] words, int maxLength, int before) {
    if (text == null) {
      return "";
    }
    int first = -1;
    for (String word : words) {
      int at = text.toLowerCase().indexOf(word.toLowerCase());
      if (at >= 0 && (first < 0 || at < first)) first = at;
    }
    int start = Math.max(0, first - before);
    String piece = text.substring(start, Math.min(text.length(), start + maxLength));
    for (String word : words) {
      if (!word.isEmpty()) {
        piece = Pattern.compile(Pattern.quote(word), Pattern.CASE_INSENSITIVE).matcher(piece)
          .replaceAll(m -> "<span class=\"highlight\">" + Matcher.quoteReplacement(m.group()) + "</span>");
      }
    }
    return (start > 0 ? "..." : "") + piece;
  }
}

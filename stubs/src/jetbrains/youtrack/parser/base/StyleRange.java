// Stand-in for the host's style range of the older REST API (jetbrains.youtrack.parser.base).
package jetbrains.youtrack.parser.base;

public class StyleRange {
  private final int start;
  private final int length;
  private final String style;
  private final String title;

  public StyleRange(int start, int length, String style, String title) {
    this.start = start;
    this.length = length;
    this.style = style;
    this.title = title;
  }

  public int getStart() { return start; }
  public int getLength() { return length; }
  public String getStyle() { return style; }
  public String getTitle() { return title; }
}

// Stand-in for the host's localizer (jetbrains.mps.internationalization.runtime), the bean
// "localizer": messages of the bundle stubs/resources/messages*.properties in the application
// locale, with the arguments put into the {...} placeholders in their order.
package jetbrains.mps.internationalization.runtime;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import jetbrains.youtrack.persistent.XdApplicationMetaData;

public class Localizer {
  private static final Pattern PLACEHOLDER = Pattern.compile("\\{[^}]*}");

  public Locale getLocale() {
    return XdApplicationMetaData.Companion.getLocale();
  }

  public String localizedMsg(String key, Object... args) {
    return localizedMsg(getLocale(), key, args);
  }

  public String localizedMsg(Locale locale, String key, Object... args) {
    String text;
    try {
      text = ResourceBundle.getBundle("messages", locale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES)).getString(key);
    } catch (MissingResourceException e) {
      text = key;
    }
    // An array given as the only argument holds the arguments.
    Object[] values = args.length == 1 && args[0] instanceof Object[] ? (Object[]) args[0] : args;
    Matcher matcher = PLACEHOLDER.matcher(text);
    StringBuilder result = new StringBuilder();
    int next = 0;
    while (matcher.find()) {
      matcher.appendReplacement(result, Matcher.quoteReplacement(next < values.length ? String.valueOf(values[next]) : matcher.group()));
      next++;
    }
    matcher.appendTail(result);
    return result.toString();
  }
}

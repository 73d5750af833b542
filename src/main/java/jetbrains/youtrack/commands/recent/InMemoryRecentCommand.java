/*
 * Holds a recent command as a completion suggestion kept in memory, together with its comment and
 * the groups and users allowed to see it. One constructor reads these from a stored
 * XdRecentCommand and sets the description to when the command last ran, in the author's time zone
 * and locale. copyToSuggest turns a cached instance into a suggestion placed for the typed text
 * and caret.
 */
package jetbrains.youtrack.commands.recent;

import jetbrains.youtrack.api.dates.DateFormatsKt;
import jetbrains.youtrack.api.parser.Suggestion;
import jetbrains.youtrack.api.parser.SuggestionType;
import jetbrains.youtrack.commands.Localization;
import jetbrains.youtrack.core.l10n.LocalizerKt;
import jetbrains.youtrack.core.persistent.user.XdUser;
import jetbrains.youtrack.core.persistent.user.XdUserGroup;
import jetbrains.youtrack.persistent.XdUserProfileKt;
import kotlinx.dnq.query.XdQueryKt;

public class InMemoryRecentCommand extends Suggestion {
  /**
   * The copy refers to the same group and user iterables as the original rather than to new ones.
   */
  public InMemoryRecentCommand(InMemoryRecentCommand item) {
    super(item);
    comment = item.comment;
    visibleGroups = item.visibleGroups;
    visibleUsers = item.visibleUsers;
  }

  private final String comment;
  private final Iterable<XdUserGroup> visibleGroups;
  private final Iterable<XdUser> visibleUsers;

  public InMemoryRecentCommand(XdRecentCommand command, XdUser author) {
    // The permitted groups and users are read into lists once here, so later changes to the stored
    // command do not reach this object.
    this(author, command.getCommand(), command.getComment(), XdQueryKt.toList(command.getPermittedGroup()), XdQueryKt.toList(command.getPermittedUser()), command.getRecentExecution());
  }

  public InMemoryRecentCommand(XdUser author, String command, String comment, Iterable<XdUserGroup> groups, Iterable<XdUser> users, Long timestamp) {
    // The numeric positions start at zero, and copyToSuggest sets the completion and matching ends
    // before use.
    super(command, null, 0, 0, 0, 0, SuggestionType.CATEGORY_VALUE);
    setDescription(formatTimestamp(timestamp, author));
    this.comment = comment;
    visibleGroups = groups;
    visibleUsers = users;
  }

  public String getComment() {
    return comment;
  }

  public Iterable<XdUserGroup> getVisibleGroups() {
    return visibleGroups;
  }

  public Iterable<XdUser> getVisibleUsers() {
    return visibleUsers;
  }

  public InMemoryRecentCommand copyToSuggest(String command, int caret) {
    // Works on a copy so that the cached instance keeps its zero positions and can serve other
    // requests. For example, command "for me" with caret 3 gives a completion end of 6 and a
    // matching end of 3.
    InMemoryRecentCommand suggestion = new InMemoryRecentCommand(this);
    suggestion.setCompletionEnd(command.length());
    suggestion.setMatchingEnd(caret);
    suggestion.setSuffix(" ");
    suggestion.setGroup(LocalizerKt.getLocalizer().localizedMsg("recent_commands.description"));
    return suggestion;
  }

  private String formatTimestamp(Long timestamp, XdUser author) {
    // The description is the localized preposition followed by the timestamp in the gmailLike
    // format.
    return Localization.INSTANCE.getHumanTimeWithPreposition().invoke() +
      DateFormatsKt.getDateFormats().getFormatter("gmailLike")
        .withZone(XdUserProfileKt.timezone(author))
        .withLocale(LocalizerKt.getLocalizer().getLocale())
        .print(timestamp);
  }

}

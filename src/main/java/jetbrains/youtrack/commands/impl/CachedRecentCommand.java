package jetbrains.youtrack.commands.impl;

import jetbrains.charisma.service.UserProfileService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.parser.Suggestion;
import jetbrains.youtrack.api.parser.SuggestionType;
import jetbrains.youtrack.core.dates.DateFormats;

/**
 * A recently used command offered as a suggestion. Its description is a localized prefix followed
 * by a time, printed in the author's profile time zone.
 */
public class CachedRecentCommand extends Suggestion {
  /**
   * The groups and users iterables are shared with the source, not duplicated.
   */
  public CachedRecentCommand(CachedRecentCommand item) {
    super(item);
    comment = item.comment;
    visibleGroups = item.visibleGroups;
    visibleUsers = item.visibleUsers;
  }

  private final String comment;
  private final Iterable<Entity> visibleGroups;
  private final Iterable<Entity> visibleUsers;

  public CachedRecentCommand(Entity author, String command, String com, Iterable<Entity> groups, Iterable<Entity> users) {
    // The command text is the suggestion text. All positions are zero, and the description is set
    // below.
    super(command, null, 0, 0, 0, 0, SuggestionType.CATEGORY_VALUE);
    // The current time is read at construction, so the description shows when this object was
    // created.
    setDescription(formatTimestamp(System.currentTimeMillis(), author));
    comment = com;
    visibleGroups = groups;
    visibleUsers = users;
  }

  public CachedRecentCommand(Entity author, String command, String com, Iterable<Entity> groups, Iterable<Entity> users, Long timestamp) {
    super(command, null, 0, 0, 0, 0, SuggestionType.CATEGORY_VALUE);
    setDescription(formatTimestamp(timestamp, author));
    comment = com;
    visibleGroups = groups;
    visibleUsers = users;
  }

  public String getComment() {
    return comment;
  }

  public Iterable<Entity> getVisibleGroups() {
    return visibleGroups;
  }

  public Iterable<Entity> getVisibleUsers() {
    return visibleUsers;
  }

  /**
   * The localized prefix and the formatted time are joined with no separator added here. The time
   * uses the "gmailLike" formatter and the localizer's locale.
   */
  private String formatTimestamp(Long timestamp, Entity author) {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("jetbrains.charisma.main.humanTimeWithPreposition") +
      DateTimeOperations
      .print(
        DateTimeOperations.convert(timestamp,
          ((UserProfileService) ServiceLocator.getBean("userProfileService"))
            .getGeneralUserProfile(author)
            .getTimeZone()),
        DateFormats.INSTANCE.getFormatter("gmailLike"),
        ((Localizer) ServiceLocator.getBean("localizer")).getLocale());
  }

}

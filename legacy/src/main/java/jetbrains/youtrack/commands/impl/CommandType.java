/*
 * Represents a command type that is either a predefined command or an issue link role, given by a
 * link prototype and a direction, and turns it into a completion suggestion. Each constructor sets
 * only one of the two groups of fields, so isPredefined and isLink tell the kinds apart.
 * shouldSuggest is fixed at construction and defaults to true. createPredicate builds a matcher
 * over link prototype and direction.
 */
package jetbrains.youtrack.commands.impl;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.commands.PredefinedCommandType;
import jetbrains.youtrack.api.parser.LocalContext;
import jetbrains.youtrack.api.parser.Suggestable;
import jetbrains.youtrack.api.parser.Suggestion;
import jetbrains.youtrack.api.parser.SuggestionType;
import jetbrains.youtrack.parser.api.IPredicate;

import org.jetbrains.annotations.NotNull;

public class CommandType implements Suggestable {
  private Entity linkPrototype;
  private boolean outward;
  private PredefinedCommandType predefined;
  private final boolean shouldSuggest;

  public CommandType(PredefinedCommandType predefined) {
    this(predefined, true);
  }

  public CommandType(PredefinedCommandType predefined, boolean shouldSuggest) {
    this.predefined = predefined;
    this.shouldSuggest = shouldSuggest;
  }

  public CommandType(Entity linkPrototype, boolean outward) {
    this(linkPrototype, outward, true);
  }
  
  public CommandType(Entity linkPrototype, boolean outward, boolean shouldSuggest) {
    this.linkPrototype = linkPrototype;
    this.outward = outward;
    this.shouldSuggest = shouldSuggest;
  }

  public String getName() {
    // Always throws; the displayed text is built in getSuggestion instead.
    throw new UnsupportedOperationException();
  }

  @Override
  public Suggestion getSuggestion(@NotNull LocalContext completionContext, String matching, int completionStart, int completionEnd) {
    // Types built with shouldSuggest false return null, so callers receive no suggestion for them.
    if (!shouldSuggest) return null;

    if (isPredefined()) {
      // A predefined type shows its name in the application locale with the localized command
      // label. Both branches pass the completion bounds through and give 0 and the length of the
      // typed text, such as 2 for "fi".
      return new Suggestion(predefined.getName(ApplicationMetaDataImpl.getLocale()),
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandType.command"),
        completionStart,
        completionEnd,
        0, matching.length(),
        SuggestionType.COMMAND_TYPE);
    } else {
      // A link type shows the prototype's role name for the stored direction with the localized
      // link-type label.
      return new Suggestion(
        ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype")).getRoleName(outward, linkPrototype),
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandType.link_type"),
        completionStart,
        completionEnd,
        0, matching.length(),
        SuggestionType.COMMAND_TYPE);
    }
  }

  public boolean isPredefined() {
    return predefined != null;
  }

  public boolean isLink() {
    // A type from a predefined constructor never has its link prototype set, so this check tells
    // the two kinds apart.
    return !(EntityOperations.equals(linkPrototype, null));
  }

  public PredefinedCommandType getPredefinedCommandType() {
    return predefined;
  }

  public Entity getLinkPrototype() {
    return linkPrototype;
  }

  public boolean getOutward() {
    // Stays false for predefined types, since only the link constructors assign it.
    return outward;
  }

  public boolean isPrimary() {
    // Every command type reports itself as primary, so onlyPrimary filters never exclude one.
    return true;
  }

  public static IPredicate createPredicate(final Entity linkPrototype, final boolean outward) {
    return new IPredicate<CommandType>() {
      @Override
      public boolean matches(CommandType value) {
        // Both the prototype and the direction must agree, so the same prototype with the opposite
        // direction does not match.
        return EntityOperations.equals(value.linkPrototype, linkPrototype) && value.outward == outward;
      }
    };
  }
}

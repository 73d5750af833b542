/*
 * Turns an issue back into command strings that describe its field values, links, visibility and
 * tags. The constructor runs four generators in a fixed order, and each appends to one shared list
 * that getCommands returns. Fields and links add one string per field or linked issue. Visibility
 * adds one string per kind, and tags add a single string for all tags. Multi-valued items are
 * joined with spaces into one string.
 */
package jetbrains.youtrack.commands.impl;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.charisma.links.persistent.IssueLinkPrototypeUtil;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.CollectionSequence;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.customfields.DetalizationLevel;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

public class IssueDisassembler {

  /**
   * Value types, compared lower-cased, whose fields are left out of the commands.
   */
  private static Set<String> EXCLUDE_TYPES = new HashSet<String>(Arrays.asList("text", "string"));

  private Entity issue;
  /**
   * Filled only during construction; entries follow the generator order: fields, links,
   * visibility, then tags.
   */
  private List<String> commands = ListSequence.fromList(new ArrayList<String>());

  public IssueDisassembler(Entity issue) {
    this.issue = issue;
    // The generators run after issue is assigned because each of them reads this.issue.
    generateFieldCommands();
    generateLinkCommands();
    generateVisibilityCommands();
    generateTagCommands();
  }

  /**
   * Returns the internal list itself, not a copy.
   */
  public Iterable<String> getCommands() {
    return commands;
  }

  private void generateFieldCommands() {
    // Field selection depends on the logged-in user: only fields that user can access and write
    // are kept.
    final Entity loggedInUser = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    List<Entity> customFields = Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(this.issue, "Issue")).getAccessibleCustomFields(loggedInUser, this.issue)).where(new IWhereFilter<Entity>() {

      public boolean accept(Entity it) {
        // Fields for which hasDefaultValue reports true are dropped too, so they produce no
        // command.
        return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(it, "ProjectCustomField")).isWriteAccessible(IssueDisassembler.this.issue, loggedInUser, it) && !(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(it, "ProjectCustomField")).hasDefaultValue(IssueDisassembler.this.issue, it));
      }
    }).where(new IWhereFilter<Entity>() {

      public boolean accept(Entity it) {
        // Removes fields whose prototype value type, lower-cased, is text or string; for example,
        // a value type "String" becomes "string" and is skipped.
        return !(EXCLUDE_TYPES.contains(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne(it, "prototype")).getValueType().toLowerCase()));
      }
    }).toListSequence();

    for (Entity customField : ListSequence.fromList(customFields)) {
      if (((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(customField, "ProjectCustomField")).isMultivalue(customField)) {
        Collection<String> multivalueCommand = CollectionSequence.fromCollection(new ArrayList<String>());
        // The value presentation is split using a localized message as the regex, and each piece
        // becomes "<field name> <piece>". For example, pieces a and b of field F join into "F a F
        // b".
        for (String value : Sequence.fromIterable(Sequence.<String>fromArray((((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(customField, "ProjectCustomField")).getValuePresentation(this.issue, customField).split(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandUtil.", new Object[]{})))))) {
          CollectionSequence.fromCollection(multivalueCommand).addElement(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(customField, "prototype"), "name", String.class, null) + " " + value);
        }
        commands.add(IterableUtils.join(CollectionSequence.fromCollection(multivalueCommand), " "));
      } else {
        // A single-valued field becomes "<field name> <value>", with the prototype's value for
        // this issue rendered at the COMMAND detalization level.
        commands.add(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(customField, "prototype"), "name", String.class, null) + " " + ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(customField, "ProjectCustomField")).getValueRenderer(customField).getPresentation(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(customField, "prototype"), "CustomFieldPrototype")).getValue(this.issue, AssociationSemantics.getToOne(customField, "prototype")), DetalizationLevel.COMMAND));
      }
    }

  }

  private void generateLinkCommands() {
    // Every link prototype is checked in both directions, true first and then false. Each linked
    // issue adds its own "<role name> <issue id>" entry, using the role name for that direction in
    // the default locale.
    for (Entity linkPrototype : Sequence.fromIterable(QueryOperations.queryGetAll("IssueLinkPrototype"))) {
      Iterable<Entity> links = IssueLinkPrototypeUtil.getLinkedIssues(this.issue, linkPrototype, true);
      if (!(QueryOperations.isEmpty(links))) {
        for (Entity linkedIssue : Sequence.fromIterable(links)) {
          commands.add(((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype")).getDefaultLocaleRoleName(true, linkPrototype) + " " + ((IssueImpl) DnqUtils.getPersistentClassInstance(linkedIssue, "Issue")).getId(linkedIssue));
        }
      }
      links = IssueLinkPrototypeUtil.getLinkedIssues(this.issue, linkPrototype, false);
      if (!(QueryOperations.isEmpty(links))) {
        for (Entity linkedIssue : Sequence.fromIterable(links)) {
          commands.add(((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype")).getDefaultLocaleRoleName(false, linkPrototype) + " " + ((IssueImpl) DnqUtils.getPersistentClassInstance(linkedIssue, "Issue")).getId(linkedIssue));
        }
      }
    }
  }

  private void generateVisibilityCommands() {
    // Both visibility branches prefix each entry with the presentation of the predefined
    // visible-to field.
    final String visibleToPresentation = ((IField) ServiceLocator.getBean("predefinedFieldVisibleTo")).getPresentation();
    if (!(QueryOperations.isEmpty(AssociationSemantics.getToMany(this.issue, "permittedGroup")))) {
      final Collection<String> multivalueCommand = CollectionSequence.fromCollection(new ArrayList<String>());
      Sequence.fromIterable(AssociationSemantics.getToMany(this.issue, "permittedGroup")).visitAll(new IVisitor<Entity>() {

        public void visit(Entity g) {
          // A group with no name falls back to UserGroupImpl.getAllUsersGroupNameInLocale().
          CollectionSequence.fromCollection(multivalueCommand).addElement(visibleToPresentation + " " + PrimitiveAssociationSemantics.get(g, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()));
        }
      });
      // Groups and users go into separate strings, so an issue with both adds two visibility
      // commands.
      commands.add(IterableUtils.join(CollectionSequence.fromCollection(multivalueCommand), " "));
    }
    if (!(QueryOperations.isEmpty(AssociationSemantics.getToMany(this.issue, "permittedUser")))) {
      final Collection<String> multivalueCommand = CollectionSequence.fromCollection(new ArrayList<String>());
      Sequence.fromIterable(AssociationSemantics.getToMany(this.issue, "permittedUser")).visitAll(new IVisitor<Entity>() {

        public void visit(Entity u) {
          // A user with no login appears as "<no user>".
          CollectionSequence.fromCollection(multivalueCommand).addElement(visibleToPresentation + " " + PrimitiveAssociationSemantics.get(u, "login", String.class, "<no user>"));

        }
      });
      commands.add(IterableUtils.join(CollectionSequence.fromCollection(multivalueCommand), " "));
    }
  }

  private void generateTagCommands() {
    Collection<String> tags = CollectionSequence.fromCollection(new ArrayList<String>());
    for (Entity tag : Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(this.issue, "Issue")).getTags(this.issue))) {
      // Each tag becomes "tag <name>", and an unnamed tag uses IssueFolderImpl.getNullName(). For
      // example, tags x and y give the single command "tag x tag y".
      CollectionSequence.fromCollection(tags).addElement("tag " + PrimitiveAssociationSemantics.get(tag, "name", String.class, IssueFolderImpl.getNullName()));
    }
    // An untagged issue adds no entry here.
    if (CollectionSequence.fromCollection(tags).isNotEmpty()) {
      commands.add(IterableUtils.join(CollectionSequence.fromCollection(tags), " "));
    }
  }

}

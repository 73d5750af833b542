/*
 * Static helpers for issue commands. parse creates a fresh parser on every call and runs it inside
 * the prefix trees read on the data passed to the callback. getValidCommands filters a parsed
 * list, and applyCommandToIssue parses and runs text against one issue. issueToCommandsFromBlank
 * goes the other way: it rebuilds an issue's current state as command strings that, read in order,
 * cover writable custom fields, links, visibility and tags. The issue-count limits are public
 * static fields for callers to read.
 */
package jetbrains.youtrack.commands.facade;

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
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.CollectionSequence;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.commands.ICommand;
import jetbrains.youtrack.api.commands.ICommandList;
import jetbrains.youtrack.api.customfields.DetalizationLevel;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.IPrefixTrees;
import jetbrains.youtrack.api.parser.IPrefixTreesData;
import jetbrains.youtrack.commands.impl.AddCommentCommandExecutor;
import jetbrains.youtrack.commands.impl.CommandsParserFactory;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class CommandUtil {
  public static int MAX_ISSUES_TO_UPDATE = 2000; //max allowed affected issues for command application
  public static int MAX_ISSUES_TO_DELETE = 1500;
  public static int MIN_ISSUES_TO_SUGGEST_SILENT = 10; // min count of issues to suggest silent application

  /**
   * Used only for the debug message in applyCommandToIssue.
   */
  protected static Log log = LogFactory.getLog(CommandUtil.class);

  public static ICommandList parse(final String command, @NotNull final IContext context) {
    return parse((IPrefixTrees) ServiceLocator.getBean("prefixTrees"), command, context);
  }

  /**
   * The parser receives the trees data handed to the read callback, and a new parser from
   * CommandsParserFactory is created for each call.
   */
  public static ICommandList parse(final IPrefixTrees prefixTrees, final String command, @NotNull final IContext context) {
    return (ICommandList) prefixTrees.read(new _FunctionTypes._return_P1_E0<ICommandList, IPrefixTreesData>() {
      public ICommandList invoke(IPrefixTreesData it) {
        return CommandsParserFactory.create().parse(it, command, context);
      }
    });
  }

  /**
   * Keeps commands that are errors or have an executor, and drops comment-adding ones. An error
   * with no executor is kept; a non-error with no executor is dropped.
   */
  public static Iterable<ICommand> getValidCommands(ICommandList commandList) {
    return Sequence.fromIterable(commandList.getCommands()).where(new IWhereFilter<ICommand>() {
      public boolean accept(ICommand it) {
        return !(it.getCommandExecutor() instanceof AddCommentCommandExecutor) && (it.getCommandExecutor() != null || it.isError());
      }
    });
  }

  public static ICommandList applyCommandToIssue(Entity issue, String command) {
    // Defaults flushPages to true.
    return applyCommandToIssue(issue, command, true);
  }

  public static ICommandList applyCommandToIssue(Entity issue, String command, boolean flushPages) {
    Context context = new Context();
    context.setSelectedIssues(QueryOperations.<Entity>singleton(issue));
    ICommandList commandList = parse(command, context);
    // Parse errors are only logged, and only when debug logging is on; execute is called on the
    // list either way.
    if (commandList.hasErrors() && log.isDebugEnabled()) {
      log.debug("Can't apply command [" + command + "] for issue [" + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + "]: " + commandList.getText());
    }
    commandList.execute(flushPages);
    return commandList;
  }

  /**
   * Output order is custom fields, then links, then visibility groups, then visibility users, then
   * tags. Each multivalue field, each visibility kind and the tag set is joined into a single
   * string.
   */
  public static Iterable<String> issueToCommandsFromBlank(final Entity issue) {
    // Matched against the lower-cased value type, so "Text" or "STRING" fields are skipped too.
    final Set<String> excludedTypes = new HashSet<String>(Arrays.asList("text", "string"));
    final Collection<String> commands = CollectionSequence.<String>fromCollection(new ArrayList<String>());
    final Entity loggedInUser = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    // A field is kept only if the logged-in user can access and write it on this issue and it does
    // not hold its default value.
    final List<Entity> customFields = Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAccessibleCustomFields(loggedInUser, issue)).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(it, "ProjectCustomField")).isWriteAccessible(issue, loggedInUser, it) && !(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(it, "ProjectCustomField")).hasDefaultValue(issue, it));
      }
    }).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        // The value type is taken from the field's prototype type; fields whose type is in
        // excludedTypes produce no command.
        return !(SetSequence.fromSet(excludedTypes).contains(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(it, "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.<Entity>getToOne(it, "prototype")).getValueType().toLowerCase()));
      }
    }).toListSequence();

    for (final Entity customField : ListSequence.fromList(customFields)) {
      // For a multivalue field, the value presentation is split on a localized separator
      // (String.split reads it as a regular expression). Each part is prefixed with the field name
      // and the parts are joined with spaces; parts "1.0" and "2.0" of field "Fix versions" give
      // "Fix versions 1.0 Fix versions 2.0".
      if (((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(customField, "ProjectCustomField")).isMultivalue(customField)) {
        final Collection<String> multivalueCommand = CollectionSequence.<String>fromCollection(new ArrayList<String>());
        for (final String value : Sequence.fromIterable(Sequence.<String>fromArray(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(customField, "ProjectCustomField")).getValuePresentation(issue, customField).split(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandUtil.", new Object[]{}))))) {
          CollectionSequence.<String>fromCollection(multivalueCommand).addElement(PrimitiveAssociationSemantics.<String>get(AssociationSemantics.<Entity>getToOne(customField, "prototype"), "name", String.class, null) + " " + value);
        }
        CollectionSequence.<String>fromCollection(commands).addElement(IterableUtils.join(CollectionSequence.<String>fromCollection(multivalueCommand), " "));
      } else {
        // A single-value field gives "<field name> <value>", with the value rendered by the
        // field's renderer at the COMMAND detail level.
        CollectionSequence.<String>fromCollection(commands).addElement(PrimitiveAssociationSemantics.<String>get(AssociationSemantics.<Entity>getToOne(customField, "prototype"), "name", String.class, null) + " " + ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(customField, "ProjectCustomField")).getValueRenderer(customField).getPresentation((((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(customField, "prototype"), "CustomFieldPrototype")).getValue(issue, AssociationSemantics.<Entity>getToOne(customField, "prototype"))), DetalizationLevel.COMMAND));
      }
    }

    // Every link prototype is checked in both directions, first with true and then with false, and
    // each direction uses the role name for the same flag. Each linked issue adds its own "<role>
    // <issue id>" string.
    for (final Entity linkPrototype : Sequence.fromIterable(QueryOperations.<Entity>queryGetAll("IssueLinkPrototype"))) {
      Iterable<Entity> links = IssueLinkPrototypeUtil.getLinkedIssues(issue, linkPrototype, true);
      if (!QueryOperations.isEmpty(links)) {
        for (final Entity linkedIssue : Sequence.fromIterable(links)) {
          CollectionSequence.<String>fromCollection(commands).addElement(((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype")).getDefaultLocaleRoleName(true, linkPrototype) + " " + ((IssueImpl) DnqUtils.getPersistentClassInstance(linkedIssue, "Issue")).getId(linkedIssue));
        }
      }
      links = IssueLinkPrototypeUtil.getLinkedIssues(issue, linkPrototype, false);
      if (!QueryOperations.isEmpty(links)) {
        for (final Entity linkedIssue : Sequence.fromIterable(links)) {
          CollectionSequence.<String>fromCollection(commands).addElement(((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype")).getDefaultLocaleRoleName(false, linkPrototype) + " " + ((IssueImpl) DnqUtils.getPersistentClassInstance(linkedIssue, "Issue")).getId(linkedIssue));
        }
      }
    }
    // The visibility field's presentation prefixes every group and every user entry below.
    final String visibleToPresentation = ((IField) ServiceLocator.getBean("predefinedFieldVisibleTo")).getPresentation();
    if (Sequence.fromIterable(AssociationSemantics.<Entity>getToMany(issue, "permittedGroup")).isNotEmpty()) {
      final Collection<String> multivalueCommand = CollectionSequence.<String>fromCollection(new ArrayList<String>());
      Sequence.fromIterable(AssociationSemantics.<Entity>getToMany(issue, "permittedGroup")).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          // A group with no stored name is written as the localized all-users group name.
          CollectionSequence.<String>fromCollection(multivalueCommand).addElement(visibleToPresentation + " " + PrimitiveAssociationSemantics.<String>get(it, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()));
        }
      });
      // All groups become one string, such as "<visible to> g1 <visible to> g2", added only when
      // the issue has at least one permitted group.
      CollectionSequence.<String>fromCollection(commands).addElement(IterableUtils.join(CollectionSequence.<String>fromCollection(multivalueCommand), " "));
    }
    if (Sequence.fromIterable(AssociationSemantics.<Entity>getToMany(issue, "permittedUser")).isNotEmpty()) {
      final Collection<String> multivalueCommand = CollectionSequence.<String>fromCollection(new ArrayList<String>());
      Sequence.fromIterable(AssociationSemantics.<Entity>getToMany(issue, "permittedUser")).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          // A user with no stored login is written as "<no user>".
          CollectionSequence.<String>fromCollection(multivalueCommand).addElement(visibleToPresentation + " " + (PrimitiveAssociationSemantics.<String>get(it, "login", String.class, "<no user>")));
        }
      });
      CollectionSequence.<String>fromCollection(commands).addElement(IterableUtils.join(CollectionSequence.<String>fromCollection(multivalueCommand), " "));
    }
    // Each tag becomes "tag <name>", falling back to the folder null name when a tag has no name.
    final Collection<String> tags = CollectionSequence.<String>fromCollection(new ArrayList<String>());
    for (final Entity tag : Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getTags(issue))) {
      CollectionSequence.<String>fromCollection(tags).addElement("tag " + (PrimitiveAssociationSemantics.<String>get(tag, "name", String.class, IssueFolderImpl.getNullName())));
    }
    // The joined tag string is added only when the issue has at least one tag, so an untagged
    // issue adds no empty entry.
    if (CollectionSequence.fromCollection(tags).isNotEmpty()) {
      CollectionSequence.<String>fromCollection(commands).addElement(IterableUtils.join(CollectionSequence.<String>fromCollection(tags), " "));
    }
    // The collection can be empty when the issue has no qualifying fields, links, visibility or
    // tags.
    return commands;
  }
}

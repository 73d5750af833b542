/*
 * Adds a comment to an issue when a command runs. The constructor or setters first fill the text,
 * the visibility groups and users, and the markdown flag. execute then rejects draft issues and
 * checks that the current user may create comments in the issue's project. Only after both checks
 * does it build the comment, and only if the text is non-empty. It then limits the comment's
 * visibility to the given groups and users unless an all-users group is among them.
 */
package jetbrains.youtrack.commands.impl;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.security.Permission;

public class AddCommentCommandExecutor extends BaseCommandExecutor {
  private String text;
  private Iterable<Entity> groups;
  private Iterable<Entity> users;
  /**
   * Stays false unless setUsesMarkdown is called before execute; it is copied onto the comment's
   * usesMarkdown property.
   */
  private boolean usesMarkdown;

  public AddCommentCommandExecutor(String text, Iterable<Entity> groups, Iterable<Entity> users) {
    this.text = text;
    this.groups = groups;
    this.users = users;
  }

  /**
   * Starts with empty text and null groups and users, so execute creates nothing until setText
   * supplies non-empty text.
   */
  public AddCommentCommandExecutor() {
    this("", null, null);
  }

  public void setText(String text) {
    this.text = text;
  }

  public void setUsesMarkdown(boolean usesMarkdown) {
    this.usesMarkdown = usesMarkdown;
  }

  public void setGroups(Iterable<Entity> userGroups) {
    groups = userGroups;
  }

  public void setUsers(Iterable<Entity> users) {
    this.users = users;
  }

  @Override
  public void execute(final Entity it) {
    // The draft check runs before the permission check, so a draft issue is refused even for a
    // user without comment rights.
    if(((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue")).isDraft(it)) {
      throw new LogicException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AddCommentCommandExecutor.It_s_not_possible_to_add_comment_to_the_draft", new Object[0]));
    }

    // Permission is checked against the issue's project. On failure the message names that
    // project, using IssueFolderImpl.getNullName() as the fallback name.
    if(!((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.CREATE_COMMENT, AssociationSemantics.getToOne(it, "project"), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
      throw new SecurityException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AddCommentCommandExecutor.You_have_no_rights_to_create_comments_in_project_{0}", new Object[]{PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(it, "project"), "name", String.class, IssueFolderImpl.getNullName())}));
    }

    // Null or empty text skips creation silently, but the two checks above have already run, so
    // empty text on a draft issue still throws.
    if (isNotEmpty(text)) {
      final Entity c = IssueCommentImpl.constructor(text, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), it);
      PrimitiveAssociationSemantics.set(c, "usesMarkdown", usesMarkdown, Boolean.class);

      // Set when any given group has allUsersGroup true; then neither group nor user restrictions
      // are written to the comment.
      boolean containsAllUsers = false;

      if (groups != null) {
        if (!QueryOperations.isEmpty(QueryOperations.query(groups,
            "UserGroup",
            new PropertyEqual("allUsersGroup", Boolean.TRUE)))) {
          containsAllUsers = true;
        } else {

          // Existing permitted groups are cleared before linking, so the comment ends up tied to
          // exactly the given groups; an empty iterable leaves it with none.
          UndirectedAssociationSemantics.clearManyToMany(c, "permittedGroup", "securedComments");
          Sequence.<Entity>fromIterable(groups).visitAll(new IVisitor<Entity>() {
            @Override
            public void visit(Entity it) {
              UndirectedAssociationSemantics.createManyToMany(c, "permittedGroup", "securedComments", it);
            }
          });

        }
      }

      // users
      if (!containsAllUsers && users != null) {
        // Users are linked only when no all-users group was given, using the same clear-then-add
        // step so the permitted users equal the given ones.
        UndirectedAssociationSemantics.clearManyToMany(c, "permittedUser", "visibleComments");
        Sequence.<Entity>fromIterable(users).visitAll(new IVisitor<Entity>() {
          @Override
          public void visit(Entity user) {
            UndirectedAssociationSemantics.createManyToMany(c, "permittedUser", "visibleComments", user);
          }
        });
      }
    }
  }

  @Override
  public String getDebugDescription() {
    // The debug description is the raw comment text.
    return text;
  }

  @Override
  public String getPresentation() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AddCommentCommandExecutor.Add_Comment", new Object[0]);
  }

  /**
   * Whitespace counts as content: "  " returns true, while null or "" returns false.
   */
  public static boolean isNotEmpty(String value) {
    return value != null && value.length() > 0;
  }
}

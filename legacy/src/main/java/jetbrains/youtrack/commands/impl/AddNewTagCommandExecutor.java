/*
 * Attaches a tag of the current user, named by tagName, to each issue the command runs on. execute
 * first requires the CREATE_WATCH_FOLDER permission, then looks the tag up once and caches it in
 * newTag, so repeated calls on several issues reuse one entity. A tag that already exists and is
 * not the star tag is refused, so only a newly made tag or the star tag gets linked.
 * getPresentation renders a localized message with the escaped tag name in bold.
 */
package jetbrains.youtrack.commands.impl;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.ws.rs.ForbiddenException;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.StarService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.security.Permission;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class AddNewTagCommandExecutor extends BaseCommandExecutor {
  private String tagName;
  /**
   * Cached across execute calls; it is looked up only while still null.
   */
  private Entity newTag = null;

  public AddNewTagCommandExecutor(String tag) {
    this.tagName = tag;
  }

  @Override
  public void execute(Entity issue) {
    if (!((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.CREATE_WATCH_FOLDER, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
      throw new ForbiddenException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AddNewTagCommandExecutor.You_have_no_rights_to_create_new_tag", new Object[0]));
    }

    if (EntityOperations.equals(newTag, null)) {
      // The lookup uses the current user and tagName and happens at most once per executor
      // instance.
      newTag = IssueTagImpl.getTag(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), tagName, true);
    }

    // isNew separates a tag created in this transaction from one that already existed; only the
    // star tag passes the second test when the tag is not new.
    if (!EntityOperations.isNew(newTag) && !((StarService) ServiceLocator.getBean("starService")).getStarName().equals(PrimitiveAssociationSemantics.get(newTag, "name", String.class, IssueFolderImpl.getNullName()))) {
      throw new ForbiddenException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AddNewTagCommandExecutor.You_don_t_have_a_permission_to_add_tag_to_all_selected_issues", new Object[0]));
    }
    // Creates the link in both directions: the issue's tags and the tag's issues.
    UndirectedAssociationSemantics.createManyToMany(issue, "tags", "issues", newTag);
  }

  @Override
  public String getDebugDescription() {
    return tagName;
  }

  @Override
  public String getPresentation() {
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AddNewTagCommandExecutor.Add_new_tag_{0}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          @Override
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            // getDebugDescription returns tagName, which is HTML-escaped before it is placed
            // inside the bold span.
            builderContext.append(HtmlStringUtil.html(getDebugDescription()));
            builderContext.append("</span>");
          }
        }});
      }
    }, false);
  }
}

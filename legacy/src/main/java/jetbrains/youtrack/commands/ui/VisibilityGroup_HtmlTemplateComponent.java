/*
 * Renders a picker for who may see a comment and serves its option list. renderTemplate writes a
 * label, a link that shows the current visibility text, and an empty combobox element whose value
 * is bound to usersAndGroups. A change event on the combobox re-renders the component. A Load
 * event answers with JavaScript from getcommandCommentGroupsData, which lists up to 15 options for
 * the typed prefix plus the ids already chosen. The ValuePopulator callbacks copy posted entities
 * back into usersAndGroups. When that selection is empty, the shown text depends on whether
 * exactly one issue is selected in the "context" template parameter.
 */
package jetbrains.youtrack.commands.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.security.VisibilityGroupsProvider;
import jetbrains.charisma.persistence.security.VisibilityOptionsProvider;
import jetbrains.charisma.persistence.security.VisibilityOptionsProviderFactory;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class VisibilityGroup_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The current selection, which may mix users and groups. The populators write it from posted
   * parameters and reset empties it; every presentation and data method below reads it. By Java
   * default it is null until one of those assigns it.
   */
  private Iterable<Entity> usersAndGroups;

  /**
   * The constructors differ only in which of action controller, parent and parameter map they
   * receive; any that is left out reaches the superclass as null or through its shorter overload.
   */
  public VisibilityGroup_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public VisibilityGroup_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public VisibilityGroup_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public VisibilityGroup_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone instances without a parent or controller use the template name "VisibilityGroup".
   */
  public VisibilityGroup_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "VisibilityGroup", templateParameters);
  }

  public VisibilityGroup_HtmlTemplateComponent() {
    super(null, null, "VisibilityGroup");
  }

  @Override
  protected void initEventHandlers() {
    // A change in the combobox selection refreshes the whole component, so the link text and its
    // title are rebuilt from the new usersAndGroups.
    addEventHandler(new TemplateEventHandler(getWidget("commandCommentGroups").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(VisibilityGroup_HtmlTemplateComponent.this, HtmlTemplate.refresh(VisibilityGroup_HtmlTemplateComponent.this));
      }
    }));
    // The client sends Load with "prefix" and "skip" event parameters; the generated script goes
    // back as an eval response, so it runs in the browser and fills the combobox.
    addEventHandler(new TemplateEventHandler(getWidget("commandCommentGroups").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = getcommandCommentGroupsData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  /**
   * Each entry starts from an empty selection instead of one left from an earlier use.
   */
  protected void onEnter() {
    reset();
  }


  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The id falls back to the labeled input name of "visibility" when no "id" parameter is given;
    // it also becomes the refresh target, so HtmlTemplate.refresh replaces this outer div.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibility"));

    this.setRefreshElementId(id);

    // When tryRenderHidden returns true, rendering ends here and none of the markup below is
    // written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("visibility"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibility"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commandCommentGroupsLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandCommentGroupsLabel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"commandsDialogVisibilityLabel\"");
    builderContext.append(" for=\"");
    // The label's for attribute points at the combobox, using the same "id" parameter lookup with
    // the combobox's own input name as fallback.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandCommentGroups")));
    builderContext.append("\">");
    // Fetched once and reused for the link title and the combobox's show-more text.
    Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
    localizer.localizedMsgForTemplateContent("VisibilityGroup.Visible_for_Group", builderContext, new Object[]{});
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"commandsDialogVisibilityWrapper\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.appendIndent();
    // The onclick handler text is written between the attribute quotes, so the indents and
    // newlines appended inside the block end up inside the attribute value.
    builderContext.append("<div class=\"regCC\" onclick=\"");
    {{
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("return regMBC2(this, event);");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }}builderContext.append("\"><a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("visibilityContent"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityContent"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    // The title carries the full visibility text and the link body carries the short one, both
    // taken from the component being rendered.
    builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("VisibilityGroup.Visible_to_{0}", new Object[]{HtmlStringUtil.html(((VisibilityGroup_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getFullVisibilityPresentation())})));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    builderContext.append(HtmlStringUtil.html(((VisibilityGroup_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getVisibilityPresentation()));
    builderContext.append("<span class=\"ring-font-icon ring-font-icon_caret-down yt-icon_caret-down_link\"></span></a></div>");
    builderContext.appendNewLine();

    // Binds usersAndGroups to the combobox's posted parameter. The returned value feeds _valueId
    // below, and the populator later stores posted Entity values into the current component's
    // field.
    Iterable<Entity> value = (Iterable<Entity>) builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((VisibilityGroup_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).usersAndGroups,
      new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          BoundValue<Iterable<Entity>> typedBoundValue = (BoundValue<Iterable<Entity>>) boundValue;
          ((VisibilityGroup_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).usersAndGroups = (Iterable<Entity>) (typedBoundValue.getParameterValues(Entity.class));
        }
      }),
      ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandCommentGroups"), true), true);
    {{
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commandCommentGroups"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandCommentGroups"))));
        builderContext.append("\"");
        // The combobox is rendered with no options; they arrive through the Load event, while
        // _valueId carries the current selection as a converted string.
        builderContext.append(" class=\"combobox bind hide-visibility-combobox\" style=\"position: fixed\" customClass=\"hide-visibility-combobox\" _valueId=\"");
        builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
        builderContext.append("\" showMoreOnEmpty=\"true\" showMore=\"");
        builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("UI.Type_to_find_more_items", new Object[]{})));
        builderContext.append("\"></div>");
        builderContext.appendNewLine();
        builderContext.appendNewLine();

        // Closes the wrapper div opened before the link; the outer div is closed after this block.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();

      }}builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }


  /**
   * Keeps only entities of type "User"; an entity of any other type appears in neither this nor
   * getGroups.
   */
  public Iterable<Entity> getUsers() {
    return Sequence.fromIterable(usersAndGroups).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return DnqUtils._instanceOf(it, "User");
      }
    });
  }

  /**
   * Keeps only entities of type "UserGroup", matching the groups argument passed to
   * VisibilityGroupsProvider.
   */
  public Iterable<Entity> getGroups() {
    return Sequence.fromIterable(usersAndGroups).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return DnqUtils._instanceOf(it, "UserGroup");
      }
    });
  }

  /**
   * An empty query rather than null, so the isEmpty checks and the where filters can read it
   * safely.
   */
  public void reset() {
    usersAndGroups = QueryOperations.<Entity>empty("Entity");
  }


  /**
   * Takes at most two issues from the selection, which is enough to tell one from many without
   * reading all of it. For example, three selected issues give a two-item list and so null. It
   * also returns null when there is no context, no selection or no issue.
   */
  public Entity getSingleSelectedIssue() {
    if (((Context) this.getTemplateParameters().get("context")) != null && ((Context) this.getTemplateParameters().get("context")).getSelectedIssues() != null) {
      Iterable<Entity> someSelectedIssues = Sequence.fromIterable(QueryOperations.<Entity>take(((Context) this.getTemplateParameters().get("context")).getSelectedIssues(), 2)).toListSequence();
      if (QueryOperations.getSize(someSelectedIssues) == 1) {
        return QueryOperations.getFirst(someSelectedIssues);
      }
    }
    return null;

  }

  /**
   * Text shown when nothing is chosen. With no single issue, or an issue with no permitted groups
   * or users, it is the all-users group name; otherwise the comment follows the issue's visibility.
   */
  public String getEmptyElementText() {
    Entity issue = getSingleSelectedIssue();
    if (EntityOperations.equals(issue, null)) {
      return UserGroupImpl.getAllUsersGroupNameInLocale();
    } else if (QueryOperations.isEmpty(AssociationSemantics.<Entity>getToMany(issue, "permittedGroup")) && QueryOperations.isEmpty(AssociationSemantics.<Entity>getToMany(issue, "permittedUser"))) {
      return UserGroupImpl.getAllUsersGroupNameInLocale();
    } else {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("VisibilityGroup.Same_as_issue");
    }
  }

  /**
   * Short text for the link body: the empty-selection text when nothing is chosen, otherwise the
   * provider's summary of the chosen groups and users.
   */
  public String getVisibilityPresentation() {
    if (QueryOperations.isEmpty(usersAndGroups)) {
      return getEmptyElementText();
    } else {
      return VisibilityGroupsProvider.getVisibilityPresentation(getGroups(), getUsers());
    }
  }

  /**
   * Same choice as getVisibilityPresentation but with the provider's full form, used for the
   * link's title.
   */
  public String getFullVisibilityPresentation() {
    if (QueryOperations.isEmpty(usersAndGroups)) {
      return getEmptyElementText();
    } else {
      return VisibilityGroupsProvider.getFullVisibilityPresentation(getGroups(), getUsers());
    }
  }

  /**
   * A null prefix is turned into "" before the provider is asked. With an empty prefix and one
   * selected issue, options are sorted against the current selection and that issue. With an empty
   * prefix and no single issue, all groups for the context are listed. With a real prefix, the
   * context's sorted matches for it are listed.
   */
  public String getcommandCommentGroupsData(String prefix, Integer skip) {
    final Iterable<Entity> records = new _FunctionTypes._return_P1_E0<Iterable<Entity>, String>() {
      public Iterable<Entity> invoke(String prefix) {
        VisibilityOptionsProvider provider = ((VisibilityOptionsProviderFactory) ServiceLocator.getBean("visibilityOptionsProviderFactory")).getProvider();
        if (prefix == null || prefix.length() == 0) {
          Entity selectedIssue = getSingleSelectedIssue();
          if (!EntityOperations.equals(selectedIssue, null)) {
            return provider.getSortedGroupsAndUsersForVisibility(usersAndGroups, selectedIssue, prefix);
          } else {
            return provider.getAllGroupsForVisibility((Context) VisibilityGroup_HtmlTemplateComponent.this.getTemplateParameters().get("context"));
          }
        } else {
          return provider.getSortedGroupsAndUsersForVisibility((Context) VisibilityGroup_HtmlTemplateComponent.this.getTemplateParameters().get("context"), prefix);
        }
      }
    }.invoke((prefix == null ? "" : prefix));
    // With remote true, at most step options are written and one extra record is fetched so the
    // client can be told whether more exist.
    final boolean remote = true;
    final int step = 15;
    // Wrappers let the anonymous builder store the written count and the exactness flag, which are
    // then passed to the client's update call.
    final Wrappers._int size = new Wrappers._int(0);
    final Wrappers._boolean exactSize = new Wrappers._boolean(true);


    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        {
          builderContext.appendIndent();
          builderContext.append("var a = [");
          boolean first = true;
          _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            @Override
            public String invoke(Entity it) {
              return VisibilityGroupsProvider.getElementPresentation(it);
            }
          };
          int count = 0;

          // one extra record is fetched to tell whether the list was cut off
          Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.<Entity>take(records, remote ? step + 1 : -1)).iterator();
          // With 20 matches, take returns 16 records; the loop writes 15 and stops with one left
          // in the iterator, so exactSize becomes false. With 10 matches all 10 are written and
          // exactSize stays true.
          for (; iter.hasNext() && (remote ? count < step : true); count++) {
            Entity r = iter.next();
            String v = renderer.invoke(r);

            // The first entry writes no comma, so the array literal never starts with a separator.
            if (!first) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: \"");
            // Both fields sit inside double quotes in the script, so each is escaped as a
            // JavaScript string literal.
            builderContext.append(JsStringUtil.stringLiteral(v));
            builderContext.append("\", id: \"");
            // The id is the converter's string form of the entity, the same form used for the
            // checked ids, so the client can match options to selections.
            builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\"}");
          }
          size.value = count;
          if (remote) {
            if (iter.hasNext()) {
              exactSize.value = false;
            }
          }
          builderContext.append("];");
          builderContext.appendNewLine();

          builderContext.appendIndent();
          {
            builderContext.append("var checked = [");
            boolean firstChecked = true;
            // Registers the same bound input while building the response, so the posted selection
            // is read into usersAndGroups and its ids are listed as checked.
            Iterable<Entity> checkedItems = InputUtil.toSequence((Iterable<Entity>) builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(VisibilityGroup_HtmlTemplateComponent.this.usersAndGroups,
              new ValuePopulator() {
                public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
                  BoundValue<Iterable<Entity>> typedBoundValue = (BoundValue<Iterable<Entity>>) boundValue;
                  VisibilityGroup_HtmlTemplateComponent.this.usersAndGroups = (Iterable<Entity>) (typedBoundValue.getParameterValues(Entity.class));
                }
              }),
              ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandCommentGroups"), true), true));
            // Checked ids are written as a comma-separated array of escaped string literals, in
            // the same way as the options above.
            for (Entity item : Sequence.fromIterable(checkedItems)) {
              if (!firstChecked) {
                builderContext.append(",");
              } else {
                firstChecked = false;
              }
              builderContext.append("\"");
              builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(item)));
              builderContext.append("\"");
            }
          }
          builderContext.append("];");
          builderContext.appendNewLine();

          builderContext.appendIndent();
          // Finds the client combobox by its widget id. It passes the options, the checked ids,
          // the number written, the page size and whether that number is exact; the remaining
          // arguments are fixed values.
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "commandCommentGroups"))));
          builderContext.append("\", []).update(a, checked, ");
          builderContext.append(String.valueOf(size.value));
          builderContext.append(", undefined, undefined, true, ");
          builderContext.append(String.valueOf(step));
          builderContext.append(", ");
          builderContext.append(String.valueOf(exactSize.value));
          builderContext.append(")");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();

        }
      }
    }, false, this);
  }

}

/*
 * Template component that renders a preview of a command's comment as a div whose body is the
 * comment markup produced by the markup render factory. Before rendering, an event handler stores
 * the selected issues from the context template parameter. renderTemplate then uses the first of
 * those issues as the context issue, so the handler must run before each render. The css,
 * useMarkdown and comment template parameters supply the class attribute, the markdown flag and
 * the text to render.
 */
package jetbrains.youtrack.commands.ui;

import java.util.Map;

import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.api.service.MarkupRenderFactory;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class CommandCommentPreview_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set only by the before-render handler. If that handler has not run, the field is still null
   * when renderTemplate reads it.
   */
  private Iterable<Entity> selectedIssues;

  public CommandCommentPreview_HtmlTemplateComponent(TemplateComponent parent, String name, Map<String, Object> params) {
    super(null, parent, name, params);
  }

  public CommandCommentPreview_HtmlTemplateComponent(TemplateComponent parent, String name) {
    super(null, parent, name);
  }

  public CommandCommentPreview_HtmlTemplateComponent(TemplateActionController controller, String name, Map<String, Object> params) {
    super(controller, null, name, params);
  }

  public CommandCommentPreview_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String name, Map<String, Object> params) {
    super(controller, parent, name, params);
  }

  public CommandCommentPreview_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "CommandCommentPreview", params);
  }

  public CommandCommentPreview_HtmlTemplateComponent() {
    super(null, null, "CommandCommentPreview");
  }

  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Without a context parameter an empty issue query is stored, so getFirst later receives
        // an empty sequence rather than a null field.
        CommandCommentPreview_HtmlTemplateComponent.this.selectedIssues = (getTemplateParameters().get("context") != null ? ((Context) getTemplateParameters().get("context")).getSelectedIssues() : QueryOperations.<Entity>empty("Issue"));
      }
    };
  }

  protected void renderTemplate(Map<String, Object> data, TBuilderContext builderContext) {
    // The element id is built from this component's labeled input name. It is also set as the
    // refresh element id before any output is written.
    String refreshId = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandCommentPreview")});
    setRefreshElementId(refreshId);
    // When tryRenderHidden reports that it has handled the output, nothing more is written in this
    // pass.
    if (tryRenderHidden(data, builderContext, refreshId)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commandCommentPreview"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id checked by the builder context is HTML-escaped before it is written into the
    // attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandCommentPreview")})));
    builderContext.append("\"");
    builderContext.append(" class=\"comment-preview ");
    // A missing css parameter adds nothing after the fixed comment-preview class.
    builderContext.append((((CommandCommentPreview_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("css") != null ? (String) ((CommandCommentPreview_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("css") : ""));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    // The first selected issue becomes the context issue, the useMarkdown parameter chooses the
    // markup mode, and the comment parameter is the source text. The rendered result is appended
    // as the body of the div.
    builderContext.append(((MarkupRenderFactory) ServiceLocator.getBean("markupRenderFactory")).createBuilder()
        .contextIssue(QueryOperations.<Entity>getFirst(selectedIssues))
        .markdown((Boolean) ((CommandCommentPreview_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("useMarkdown"))
        .render((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")));
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}

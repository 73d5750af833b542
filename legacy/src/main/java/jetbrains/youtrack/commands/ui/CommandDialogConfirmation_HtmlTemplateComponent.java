/*
 * Renders a confirmation panel and handles its responses. The panel shows a message, an optional
 * silent-apply hint, a "never suggest" checkbox, and Apply, Silent Apply and Cancel buttons.
 * show(message, params) stores the state that renderTemplate reads, then queues responses that
 * load, refresh and reveal the panel and focus Apply. The apply and silentApply events run the
 * matching callback from params and then close, which hides the panel, lowers the dialog mask and
 * focuses the command query input. A change to the checkbox writes the inverse of its value into
 * the current user's profile. renderTemplate and both actions use params without a null check, so
 * show must run before either.
 */
package jetbrains.youtrack.commands.ui;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class CommandDialogConfirmation_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set by show. renderTemplate reads it for button visibility and the Apply label, and apply and
   * silentApply read it for their callbacks; it is null until show is called.
   */
  private CommandDialogConfirmParams params;
  /**
   * Set by show and written into the message div HTML-escaped, so any markup in it appears as
   * plain text.
   */
  private String message;

  /**
   * Each constructor only forwards to TemplateComponent, passing null for the controller or the
   * parent it is not given. The two constructors without a name fix the template name to
   * "CommandDialogConfirmation".
   */
  public CommandDialogConfirmation_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CommandDialogConfirmation_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CommandDialogConfirmation_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CommandDialogConfirmation_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public CommandDialogConfirmation_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommandDialogConfirmation", templateParameters);
  }

  public CommandDialogConfirmation_HtmlTemplateComponent() {
    super(null, null, "CommandDialogConfirmation");
  }

  @Override
  protected void initEventHandlers() {
    // The checkbox's checked state means "never suggest", so the stored flag is its negation.
    // Ticking the box (true) stores false in setSuggestBatchSilentApply, and clearing it stores
    // true.
    addEventHandler(new TemplateEventHandler(getWidget("neverSuggest").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((UserProfileService) ServiceLocator.getBean("userProfileService")).getGeneralUserProfile(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()).setSuggestBatchSilentApply(!( (boolean) ControllerOperations.getLabeledInputValue(CommandDialogConfirmation_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("neverSuggest")).getWidgetId(), Boolean.class)));
      }
    }));
    // These two event paths route to apply() and silentApply(), and both of those end in close().
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_apply")) {
      public void handle() {
        CommandDialogConfirmation_HtmlTemplateComponent.this.apply();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_silentApply")) {
      public void handle() {
        CommandDialogConfirmation_HtmlTemplateComponent.this.silentApply();
      }
    });
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the "id" parameter and falls back to the full labeled input name
    // of "panel". It is recorded as the refresh element id so that a later refresh replaces this
    // outer div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("panel"));
    setRefreshElementId(id);
    // When tryRenderHidden reports that it produced the output, none of the markup below is
    // written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("panel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // Each element id is built by checkId from this component's full labeled input name for that
    // element, and is HTML-escaped before being written into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("panel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel edit-content__confirmation-dlg jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The tools bar holds the focus and close anchors. Their javascript:void(0) hrefs make a click
    // do nothing by itself.
    builderContext.append("<div class=\"jt-tools\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("getFocus"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialod-focus\"");
    builderContext.append(" href=\"javascript:void(0)\"></a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeDialog"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeDialog"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\"></a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The wrapper and its full-width center column hold the message, the optional hint and the
    // optional checkbox.
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("confirmationMessage"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmationMessage"))));
    builderContext.append("\"");
    builderContext.append(" class=\"edit-content__confirmation-dlg__text\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append(HtmlStringUtil.html(message));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The hint paragraph needs both flags. When showSilentApplySuggest is true but the silent
    // apply button is hidden, no hint is rendered.
    if (params.getShowSilentApplyButton() && params.getShowSilentApplySuggest()) {
      builderContext.appendIndent();
      builderContext.append("<p");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("suggestSilentApply"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("suggestSilentApply"))));
      builderContext.append("\"");
      builderContext.append(">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SilentApplySuggestorDialog.Please_note_you_can_do_it_silently_as_well_-_no_notifications_will_be_sent", builderContext);
      builderContext.append("</p>");
      builderContext.appendNewLine();
    }
    // The "never suggest" checkbox appears only when the silent apply button does, whatever the
    // suggest flag says.
    if (params.getShowSilentApplyButton()) {
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("neverSuggestLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("neverSuggestLabel"))));
      builderContext.append("\"");
      builderContext.append(" class=\"edit-content__confirmation-dlg__label\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("neverSuggest")));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("neverSuggest"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("neverSuggest"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("neverSuggest"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input edit-content__confirmation-dlg__checkbox\"");
      builderContext.append(" type=\"checkbox\"");
      // The checkbox's input value is registered with the component, and the box is checked when
      // it converts to true. Its default is the negation of the profile's
      // isSuggestBatchSilentApply, mirroring the change handler. For example, a profile flag of
      // true renders the box unchecked.
      if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(!(((UserProfileService) ServiceLocator.getBean("userProfileService")).getGeneralUserProfile(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()).isSuggestBatchSilentApply())), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("neverSuggest"), true), false))) {
        builderContext.append(" checked=\"checked\"");
      }
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.user.profile.checkbox.disable_silent_apply_suggest")));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</label>");
      builderContext.appendNewLine();
    }
    // These decreases close the center column and the wrapper. Every increaseIndent above has a
    // matching decreaseIndent, so the nesting of the output stays aligned and must stay balanced
    // when elements are added.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // A right-aligned bottom bar holds the buttons in the order Apply, optional Silent Apply,
    // Cancel.
    builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("apply"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("apply"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn ring-btn_blue\"");
    builderContext.append(">");
    // The Apply label comes from params and is HTML-escaped, so each caller can name the action.
    builderContext.append(HtmlStringUtil.html(params.getApplyButtonText()));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    // The silent apply button uses the same flag that gates the checkbox, so the two are shown or
    // hidden together.
    if (params.getShowSilentApplyButton()) {
      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("silentApply"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("silentApply"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button ring-btn\"");
      builderContext.append(">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SilentApplySuggestorDialog.Silent_Apply", builderContext);
      builderContext.append("</button>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn\"");
    builderContext.append(">");
    // The Cancel label is the localized General.Cancel message, escaped before it is written.
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel")));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // This last decrease closes the outer panel div opened at the start, returning the indent to
    // where rendering began.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  public void show(String message, CommandDialogConfirmParams params) {
    // Both fields must be set before the load and refresh responses below, because rendering reads
    // them.
    this.params = params;
    this.message = message;

    // The component is loaded and then refreshed so the client receives markup built from the new
    // message and params.
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    // The panel widget is made visible through HtmlDialog using its widget id.
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("panel")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("panel")).getWidgetId(), true));
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        // The dialog mask is raised to z-index 200 while this panel is open, and close() puts it
        // back to 50.
        builderContext.append("$(\".jt-dialog-mask\").css('z-index', 200);");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("$(cr.findGlobal(\"");
        // The Apply button's widget id is escaped as a JavaScript string literal, so the eval'd
        // script can find it and give it focus.
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "apply"))));
        builderContext.append("\", [])).focus();");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
  }

  public void apply() {
    // The doApply callback runs before the panel closes; params must already be set by show.
    params.getDoApply().invoke();
    close();
  }

  public void silentApply() {
    // This matches apply() except that it runs the doSilentApply callback.
    params.getDoSilentApply().invoke();
    close();
  }

  public void close() {
    // The panel is hidden by the same setVisible call that show uses, with false instead of true.
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("panel")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("panel")).getWidgetId(), false));
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        // The mask returns to z-index 50 and focus moves to the element with class command-query.
        builderContext.append("$(\".jt-dialog-mask\").css('z-index', 50);");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("$(\".command-query\").focus();");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("info('Close invoked');");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
  }
}

/*
 * Renders the command dialog as server-built HTML plus a client-side `commandDialog` JavaScript
 * object, and serves the dialog's server events: showing it for a set of issues, parsing and
 * submitting commands, refreshing the comment preview, applying quick fixes and repeating the last
 * command. Browser calls reach the handlers registered in initEventHandlers, which set `context`
 * (the selected issues) through createContext. submit then parses the command text into
 * `commandList`, may attach a comment command, and either opens the confirmation child dialog or
 * calls doSubmit directly. doSubmit runs the list through executeCommand, records it in the
 * recent-commands cache and sends JavaScript back. `context` must be set before submit or
 * getIssuesCount runs, and updateCommandList must run before doSubmit reads `commandList`.
 */
package jetbrains.youtrack.commands.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import javax.ws.rs.ForbiddenException;

import jetbrains.charisma.event.EventMarker;
import jetbrains.charisma.misc.DocumentationLink;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.statistics.StatisticsUtil;
import jetbrains.charisma.workflow.exceptions.FieldRequiredException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.CollectionSequence;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.mps.webr.runtime.util.UserAgentUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.commands.CommandQuickFix;
import jetbrains.youtrack.api.commands.CommandService;
import jetbrains.youtrack.api.commands.ICommand;
import jetbrains.youtrack.api.commands.ICommandList;
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription;
import jetbrains.youtrack.api.statistics.StatisticsService;
import jetbrains.youtrack.commands.impl.AddCommentCommandExecutor;
import jetbrains.youtrack.commands.impl.CachedRecentCommand;
import jetbrains.youtrack.commands.impl.CommentCell;
import jetbrains.youtrack.commands.impl.OneCellCommand;
import jetbrains.youtrack.commands.impl.RecentCommandsCache;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class CommandDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Shared class logger; repeatLastCommand writes the replayed command to it at debug level.
   */
  protected static Log log = LogFactory.getLog(CommandDialog_HtmlTemplateComponent.class);
  /**
   * Result of the most recent updateCommandList parse. doSubmit, executeCommand and
   * getCommandsRoot read it, so it is null until the first submit or repeat on this component.
   */
  private ICommandList commandList;
  /**
   * Lazily computed number of selected issues; null means not yet counted. getIssuesCount fills it
   * and createContext clears it, so a count never survives a change of selection.
   */
  private Integer issuesCount;
  /**
   * Holds the selected issues the dialog acts on. show, the headless submits, repeatLastCommand,
   * append$Context and set$Context replace it; the command parser, the visibility child and the
   * preview child all receive it.
   */
  private Context context;
  /**
   * Comment command that updateCommentCommand adds to `commandList` when the comment text is
   * non-empty. updateCommandList resets it, and submit removes it from the list when the command
   * deletes issues.
   */
  private ICommand commentCommand;
  /**
   * Set by show to whether the user has UPDATE access on every selected project.
   * needToShowSilentApplyConfirmation reads it, so it keeps its value from the last show until
   * show runs again.
   */
  private boolean canDisableNotifications;
  /**
   * Filled in onEnter from StatisticsUtil.isFSI() each time the component is entered.
   */
  private boolean toolBarFSI;

  ////////////////////////////////////
  // CONSTRUCTORS
  ////////////////////////////////////  
  public CommandDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CommandDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CommandDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CommandDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Detached form with the fixed template name, used by doBuildComponentTree's children when there
   * is no current component.
   */
  public CommandDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommandDialog", templateParameters);
  }

  public CommandDialog_HtmlTemplateComponent() {
    super(null, null, "CommandDialog");
  }

  ////////////////////////////////////
  // EVENT HANDLING
  ////////////////////////////////////  
  @Override
  protected void initEventHandlers() {
    // Each handler binds an event path to a method and unpacks the `__param__` values that the
    // script built in renderTemplate sends. This path calls the six-argument submit rather than
    // doSubmit, so it still goes through parsing and confirmation, and its markdown flag is fixed
    // to false.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_doSubmit")) {
      public void handle() {
        CommandDialog_HtmlTemplateComponent.this.submit((String) ControllerOperations.getEventParameter("__param__command", String.class), (String) ControllerOperations.getEventParameter("__param__comment", String.class), (Iterable) ControllerOperations.getEventParameter("__param__groups", Iterable.class), (Iterable) ControllerOperations.getEventParameter("__param__users", Iterable.class), (Boolean) ControllerOperations.getEventParameter("__param__disableNotifications", Boolean.class), false);
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showDlg")) {
      public void handle() {
        // The Boolean is unboxed into showDlg's boolean parameter, so a null value for
        // `allIssuesSelected` would fail here rather than inside showDlg.
        CommandDialog_HtmlTemplateComponent.this.showDlg((Entity) ControllerOperations.getEventParameter("__param__focusedIssue", Entity.class), (String) ControllerOperations.getEventParameter("__param__selectedIssuesIds", String.class), (Boolean) ControllerOperations.getEventParameter("__param__allIssuesSelected", Boolean.class));
      }
    });
    // Reached from the client `submit` callback when `commandDialog.fromAssign` is false. The
    // command text comes from the caller, not from the dialog's input.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_headlessSubmit")) {
      public void handle() {
        CommandDialog_HtmlTemplateComponent.this.headlessSubmit((Entity) ControllerOperations.getEventParameter("__param__focusedIssue", Entity.class), (String) ControllerOperations.getEventParameter("__param__command", String.class), (String) ControllerOperations.getEventParameter("__param__selectedIssuesIds", String.class), (Boolean) ControllerOperations.getEventParameter("__param__allIssuesSelected", Boolean.class), (Boolean) ControllerOperations.getEventParameter("__param__useMarkdown", Boolean.class));
      }
    });
    // Reached from the same client callback when `commandDialog.fromAssign` is true. The
    // parameters are the same as for headlessSubmit.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_headlessSubmitFromAssign")) {
      public void handle() {
        CommandDialog_HtmlTemplateComponent.this.headlessSubmitFromAssign((Entity) ControllerOperations.getEventParameter("__param__focusedIssue", Entity.class), (String) ControllerOperations.getEventParameter("__param__command", String.class), (String) ControllerOperations.getEventParameter("__param__selectedIssuesIds", String.class), (Boolean) ControllerOperations.getEventParameter("__param__allIssuesSelected", Boolean.class), (Boolean) ControllerOperations.getEventParameter("__param__useMarkdown", Boolean.class));
      }
    });
    // Reached from the client `repeatLastCommand` callback. No command text is sent, because the
    // server replays the cached one.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_repeatLastCommand")) {
      public void handle() {
        CommandDialog_HtmlTemplateComponent.this.repeatLastCommand((Entity) ControllerOperations.getEventParameter("__param__focusedIssue", Entity.class), (String) ControllerOperations.getEventParameter("__param__selectedIssuesIds", String.class), (Boolean) ControllerOperations.getEventParameter("__param__allIssuesSelected", Boolean.class), (Boolean) ControllerOperations.getEventParameter("__param__useMarkdown", Boolean.class));
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_submit")) {
      public void handle() {
        // Regular Apply path. The four-argument submit reads visibility groups and users from the
        // "vg" child instead of the request, and both Booleans are unboxed explicitly here.
        CommandDialog_HtmlTemplateComponent.this.submit((String) ControllerOperations.getEventParameter("__param__command", String.class), (String) ControllerOperations.getEventParameter("__param__comment", String.class), ((Boolean) ControllerOperations.getEventParameter("__param__disableNotifications", Boolean.class)).booleanValue(), ((Boolean) ControllerOperations.getEventParameter("__param__useMarkdown", Boolean.class)).booleanValue());
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_submitFromAssign")) {
      public void handle() {
        CommandDialog_HtmlTemplateComponent.this.submitFromAssign((String) ControllerOperations.getEventParameter("__param__command", String.class), (String) ControllerOperations.getEventParameter("__param__comment", String.class), (Boolean) ControllerOperations.getEventParameter("__param__disableNotifications", Boolean.class), (Boolean) ControllerOperations.getEventParameter("__param__useMarkdown", Boolean.class));
      }
    });
    // Sent from the client `updateComment` callback as the comment is edited. It only refreshes
    // the preview child and leaves the command list unchanged.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_commentTextChanged")) {
      public void handle() {
        CommandDialog_HtmlTemplateComponent.this.commentTextChanged((String) ControllerOperations.getEventParameter("__param__commentText", String.class), (Boolean) ControllerOperations.getEventParameter("__param__useMarkdown", Boolean.class));
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_applyQuickFix")) {
      public void handle() {
        // Sent by the delegated click handler on quick-fix buttons inside the description list,
        // with the current command input text and the button's `quick_fix_id`.
        CommandDialog_HtmlTemplateComponent.this.applyQuickFix((String) ControllerOperations.getEventParameter("__param__command", String.class), (String) ControllerOperations.getEventParameter("__param__quickFixId", String.class));
      }
    });

  }

  ////////////////////////////////////
  // INITIALIZATION
  ////////////////////////////////////  
  public CommandDialog_HtmlTemplateComponent append$Context(Context context) {
    this.context = context;
    return this;
  }

  ////////////////////////////////////
  // LIFECYCLE METHODS
  ////////////////////////////////////    
  @Override
  protected void onEnter() {
    // Writes the default only when the caller supplied no value, so an explicit true or false
    // passed by the parent is kept.
    if (this.getTemplateParameters().get("allowRegularUiUpdate") == null) {
      this.getTemplateParameters().put("allowRegularUiUpdate", false);
    }
    toolBarFSI = StatisticsUtil.isFSI();
  }

  ///////////////////////////////////
  // COMPONENT TREE BUILDING
  ///////////////////////////////////  
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The whole dialog, including its script block, is emitted only for users with access to
    // commands. Otherwise nothing is written, and doBuildComponentTree applies the same check so
    // no children exist either.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasAccessToCommands(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      // Each widget gets a `cn` ref path and an id from checkId on its labeled input name. The
      // script block and the eval responses later find these same ids through `cr.findGlobal`.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commandDialog"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandDialog"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-panel commandsDialog jt-dialog\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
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
      builderContext.append("<div class=\"jt-panel-title\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommandDialog.Apply_Command", builderContext);
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-bl-wrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
      builderContext.appendNewLine();
      // newCommandDescription
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newCommandDescription"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newCommandDescription"))));
      builderContext.append("\"");
      builderContext.append(" class=\"commandList\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<p class=\"lightText\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommandDialog.Command_Preview", builderContext);
      builderContext.append("</p>");
      builderContext.appendNewLine();
      //commandsDescriptionOl
      builderContext.appendIndent();
      builderContext.append("<ol");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commandsDescriptionOl"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandsDescriptionOl"))));
      builderContext.append("\"");
      // The list is empty when rendered and is filled on the client. Buttons inside it carry
      // `data-quick_fix_id`, which the click handler at the end of the script block reads.
      builderContext.append(" data-show_quick_fixes=\"true\"");
      builderContext.append("></ol>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      // commandFields
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"commandFields\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      // newCommandText
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // help link
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commandDialogHelp"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandDialogHelp"))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html("Quick Start Guide. Using Command Window"));
      builderContext.append("\"");
      builderContext.append(" class=\"help floatRight\"");
      builderContext.append(" target=\"_blank\" href=\"");
      // The help link target comes from a documentation constant and is HTML-escaped like every
      // other attribute value.
      builderContext.append(HtmlStringUtil.html(DocumentationLink.COMMANDS_QUICK_START_GUIDE.getUrl()));
      builderContext.append("\">&nbsp;</a>");
      // end help link
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newCommandTextLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newCommandTextLabel"))));
      builderContext.append("\"");
      builderContext.append(" class=\"lightText\"");
      builderContext.append(" for=\"");
      // `for` is built from the input's labeled name, so the label stays tied to the command
      // input's id. show later replaces the label's inner HTML with the "Command for ..." text.
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newCommandText")));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommandDialog.Command_for", builderContext);
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newCommandText"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newCommandText"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newCommandText"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input command-query\"");
      builderContext.append(" type=\"text\" value=\"");
      // registerInputValue with a null default and the posted value lets a re-render keep whatever
      // text was last submitted in this field.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newCommandText"), true), false)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      // end newCommandText
      // newCommandCommentText
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newCommandCommentTextLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newCommandCommentTextLabel"))));
      builderContext.append("\"");
      builderContext.append(" class=\"lightText\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newCommandCommentText")));
      builderContext.append("\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommandDialog.Comment", builderContext);
      builderContext.append("</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<textarea");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newCommandCommentText"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newCommandCommentText"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newCommandCommentText"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input username-suggest-bind\"");
      builderContext.append(">");
      // The textarea body is filled the same way as the command input, so posted comment text
      // survives a re-render, escaped for HTML.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newCommandCommentText"), true), false)));
      builderContext.append("</textarea>");
      builderContext.appendNewLine();
      // end newCommandCommentText
      // markdown
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("markdownToggle"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("markdownToggle"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("markdownToggle"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input cd-markdown-checkbox\"");
      builderContext.append(" type=\"checkbox\"");
      // The checkbox is registered with the current user's general-profile markdown setting as its
      // default, so a posted toggle value takes the place of the profile setting. The result
      // decides whether `checked` is written.
      if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).getGeneralProfile().isUseMarkdown()), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("markdownToggle"), true), false))) {
        builderContext.append(" checked=\"checked\"");
      }
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("markdownToggleLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("markdownToggleLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("markdownToggle")));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AddComment.use_Markdown")));
      builderContext.append("</label>");
      builderContext.appendNewLine();
      // end markdown
      // visibility
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"commandsDialogVisibility\">");
      {
        // The "vg" child is reused from the previous build when one exists, which keeps its state.
        // Its parameters are replaced on every render with the current context. Without a current
        // component it is built detached.
        Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        childTemplateParameters.put("context", ((CommandDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).context);
        VisibilityGroup_HtmlTemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "vg";
          childTemplateComponent = (VisibilityGroup_HtmlTemplateComponent) builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new VisibilityGroup_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new VisibilityGroup_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("vg");
        TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (parentTemplateComponent != null) {
          parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      builderContext.append("</div>");
      builderContext.appendNewLine();
      // end visibility
      // buttons
      builderContext.appendIndent();
      builderContext.append("<div class=\"commandsDialogBtns\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // applyButton
      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("submitButton"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("submitButton"))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      // The tooltip embeds the ApplyCommand shortcut as presented for the requesting user's OS and
      // browser. The result is escaped once before it goes into the message and once more for the
      // attribute.
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandDialog.Apply_command_{shortcut}", builderContext, HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("ApplyCommand").getPresentation(UserAgentUtil.getUserOS(), UserAgentUtil.getUserBrowser())))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button ring-btn ring-btn_blue\"");
      builderContext.append(">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommandDialog.Apply", builderContext);
      builderContext.append("</button>");
      // end applyButton
      builderContext.appendNewLine();
      // silentApplyButton
      if (((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.UPDATE_PROJECT, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
        builderContext.appendIndent();
        builderContext.append("<button");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("silentSubmitButton"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("silentSubmitButton"))));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandDialog.Apply_command_without_sending_notifications_to_users_{shortcut}", builderContext, HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("SilentApplyCommand").getPresentation(UserAgentUtil.getUserOS(), UserAgentUtil.getUserBrowser())))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-button ring-btn\"");
        builderContext.append(">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommandDialog.Silent_Apply", builderContext);
        builderContext.append("</button>");
        // end silentApplyButton
        builderContext.appendNewLine();
      }
      // cancelButton
      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancelButton"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelButton"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button ring-btn\"");
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel")));
      builderContext.append("</button>");
      // end cancelButton
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      // end buttons
      builderContext.appendNewLine();
      // comment-preview
      {
        Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        childTemplateParameters.put("css", "commandsDialog-comment-preview");
        // The preview's markdown flag is read from the posted value of the markdownToggle widget,
        // not from the profile default used for the checkbox.
        childTemplateParameters.put("useMarkdown", ControllerOperations.getLabeledInputValue(((CommandDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getWidget(ParameterUtil.getParameterString("markdownToggle")).getWidgetId(), Boolean.class));
        CommandCommentPreview_HtmlTemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "ccp";
          childTemplateComponent = (CommandCommentPreview_HtmlTemplateComponent) builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new CommandCommentPreview_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new CommandCommentPreview_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("ccp");
        TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (parentTemplateComponent != null) {
          parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      // end comment-preview
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
      builderContext.appendNewLine();
      // description frame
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
      // description
      builderContext.increaseIndent();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      // end description
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      // end description frame
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      // end row
      builderContext.appendNewLine();
      // confirmation dialog
      {
        // The confirmation child takes no parameters. submit later fills it through its show
        // method with a message and a CommandDialogConfirmParams.
        Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        CommandDialogConfirmation_HtmlTemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "confirmationDialog";
          childTemplateComponent = (CommandDialogConfirmation_HtmlTemplateComponent) builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new CommandDialogConfirmation_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new CommandDialogConfirmation_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("confirmationDialog");
        TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (parentTemplateComponent != null) {
          parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        new AbstractWrapper(childTemplateComponent) {
          @Override public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return false;
          }
        };
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      // end confirmation dialog
      builderContext.appendIndent();
      builderContext.appendNewLine();

      // The script block creates the global `commandDialog` object from widget ids and callbacks.
      // Each callback posts to one of the event paths registered in initEventHandlers, so a
      // renamed event path must change in both places.
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("commandDialog = new charisma.smartui.CommandDialog({dialog: cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "commandDialog"))));
      builderContext.append("\", []), commandText: cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "newCommandText"))));
      builderContext.append("\", []), commentTextArea: cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "newCommandCommentText"))));
      builderContext.append("\", []), commandsDescription: cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "commandsDescriptionOl"))));
      builderContext.append("\", []), markdownToggler: cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "markdownToggle"))));
      builderContext.append("\", []), show: function (issue) {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Webr.Event.callMethod(\"");
      builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_showDlg")));
      // `collectFormElements: false` means only the explicit `__param__` values reach showDlg.
      // `preventDoubleSubmit` is asked for on every path that can change issues.
      builderContext.append("\", {__param__focusedIssue: issue, __param__selectedIssuesIds: commandDialog.getPackagedIssueIds(), __param__allIssuesSelected: commandDialog.allFoundIssuesAreSelected()}, {preventDoubleSubmit: true, collectFormElements: false, collectFileElements: false});");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}, submit: function (issue, command) {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Evaluates to the checkbox's checked state, or a falsy value if the checkbox element cannot
      // be found.
      builderContext.append("var useMarkdown = cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "markdownToggle"))));
      builderContext.append("\", []) && cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "markdownToggle"))));
      builderContext.append("\", []).checked;");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // `fromAssign` is a client-side flag. It picks which of the two headless event paths
      // receives the command.
      builderContext.append("if (commandDialog.fromAssign) {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Webr.Event.callMethod(\"");
      builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_headlessSubmitFromAssign")));
      builderContext.append("\", {__param__focusedIssue: issue, __param__command: command, __param__selectedIssuesIds: commandDialog.getPackagedIssueIds(), __param__allIssuesSelected: commandDialog.allFoundIssuesAreSelected(), __param__useMarkdown: useMarkdown}, {preventDoubleSubmit: true, collectFormElements: false, collectFileElements: false});");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("} else {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Webr.Event.callMethod(\"");
      builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_headlessSubmit")));
      builderContext.append("\", {__param__focusedIssue: issue, __param__command: command, __param__selectedIssuesIds: commandDialog.getPackagedIssueIds(), __param__allIssuesSelected: commandDialog.allFoundIssuesAreSelected(), __param__useMarkdown: useMarkdown}, {preventDoubleSubmit: true, collectFormElements: false, collectFileElements: false});");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}, repeatLastCommand: function (issue) {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("var useMarkdown = cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "markdownToggle"))));
      builderContext.append("\", []) && cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "markdownToggle"))));
      builderContext.append("\", []).checked;");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("Webr.Event.callMethod(\"");
      builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_repeatLastCommand")));
      builderContext.append("\", {__param__focusedIssue: issue, __param__selectedIssuesIds: commandDialog.getPackagedIssueIds(), __param__allIssuesSelected: commandDialog.allFoundIssuesAreSelected(), __param__useMarkdown: useMarkdown}, {preventDoubleSubmit: true, collectFormElements: false, collectFileElements: false});");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}, updateComment: function (comment) {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("var useMarkdown = cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "markdownToggle"))));
      builderContext.append("\", []) && cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "markdownToggle"))));
      builderContext.append("\", []).checked;");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("Webr.Event.callMethod(\"");
      builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_commentTextChanged")));
      // Comment edits ask for `processRecentOnly` instead of double-submit protection, since they
      // arrive on each change and only refresh the preview.
      builderContext.append("\", {__param__commentText: comment, __param__useMarkdown: useMarkdown}, {processRecentOnly: true, collectFormElements: false, collectFileElements: false});");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}, invokedByKeyboardCallback: function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Client-side analytics event for opening the dialog from the keyboard; the server does not
      // see it.
      builderContext.append("analytics.trackEvent(\"commandDialog\", \"typingShow\");");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}, applyButton: $(cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "submitButton"))));
      builderContext.append("\", [])), silentApplyButton: $(cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "silentSubmitButton"))));
      builderContext.append("\", []))});");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("$(cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "commandsDescriptionOl"))));
      // Delegated handler on the description list, so buttons added later by the client are
      // covered. It sends the current input text with the button's quick-fix id.
      builderContext.append("\", [])).on(\"click\", \"button\", function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("var quickFixId = $(this).data(\"quick_fix_id\");");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("Webr.Event.callMethod(\"");
      builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_applyQuickFix")));
      builderContext.append("\", {__param__command: cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "newCommandText"))));
      builderContext.append("\", []).value, __param__quickFixId: quickFixId});");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("});");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
    }
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Builds the same three children as renderTemplate, under the same access check, so "vg",
    // "ccp" and "confirmationDialog" exist before show, submit and commentTextChanged look them up
    // by name.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasAccessToCommands(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
      {
        Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        childTemplateParameters.put("context", ((CommandDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).context);
        VisibilityGroup_HtmlTemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "vg";
          // An existing child from the previous tree is kept and only given fresh parameters, so
          // its internal state lasts across rebuilds.
          childTemplateComponent = (VisibilityGroup_HtmlTemplateComponent) builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new VisibilityGroup_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new VisibilityGroup_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }

      {
        Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        childTemplateParameters.put("css", "commandsDialog-comment-preview");
        // The preview's markdown flag comes from the posted toggle value, the same source
        // renderTemplate uses.
        childTemplateParameters.put("useMarkdown", ControllerOperations.getLabeledInputValue(((CommandDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getWidget(ParameterUtil.getParameterString("markdownToggle")).getWidgetId(), Boolean.class));
        CommandCommentPreview_HtmlTemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "ccp";
          childTemplateComponent = (CommandCommentPreview_HtmlTemplateComponent) builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new CommandCommentPreview_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new CommandCommentPreview_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }

      {
        Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        CommandDialogConfirmation_HtmlTemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "confirmationDialog";
          childTemplateComponent = (CommandDialogConfirmation_HtmlTemplateComponent) builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new CommandDialogConfirmation_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new CommandDialogConfirmation_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }

    }
  }

  /**
   * Final execution step, reached directly from submit or through the closures that getApply and
   * getSilentApply hand to the confirmation dialog. It expects `commandList` from a previous
   * updateCommandList, and it reads `context` only for the silent-apply project check.
   */
  public void doSubmit(String command, String comment, Iterable<Entity> groups, Iterable<Entity> users, boolean disableNotifications) {
    try {
      if (disableNotifications) {
        // A silent apply needs UPDATE access on each selected project. The projects the user
        // cannot update are collected so they can be named in the error.
        Iterable<Entity> inaccessibleProjects = SetSequence.fromSet(context.getSelectedProjects()).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return !((ProjectImpl) DnqUtils.getPersistentClassInstance(it, "Project")).isAccessible(Operation.UPDATE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), it);
          }
        });
        if (!(QueryOperations.isEmpty(inaccessibleProjects))) {
          // Project names are joined with a localized message as separator, and a project with no
          // name falls back to IssueFolderImpl's null name.
          String list = IterableUtils.join(Sequence.fromIterable(inaccessibleProjects).<String>select(new ISelector<Entity, String>() {
            public String select(Entity it) {
              return PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName());
            }
          }), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandDialog_TemplateController."));
          // The set is known to be non-empty here, so skipping one element and finding nothing
          // means exactly one project. With projects A and B both inaccessible, the plural message
          // lists both names.
          if (QueryOperations.isEmpty(QueryOperations.skip(inaccessibleProjects, 1))) {
            Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessageDefault(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandDialog.Can_t_submit_command_without_notifications_because_you_are_not_a_project_admin_in_project_{projects_list}", list)));
          } else {
            Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessageDefault(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandDialog.Can_t_submit_command_without_notifications_because_you_are_not_a_project_admin_in_projects_{0}", list)));
          }
          // Returns before execution. The finally block still re-enables the submit button.
          return;
        }
      }
      // A parse error stops execution, and the error message is the only response apart from the
      // button re-enable.
      if (commandList.hasErrors()) {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessageDefault(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandDialog_TemplateController.Can_t_submit_incorrect_command")));
      } else if (executeCommand(disableNotifications)) {
        // The command is recorded only after executeCommand succeeds. This record is what
        // repeatLastCommand replays, including the comment and visibility.
        RecentCommandsCache.get(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()).commandExecuted(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), command, comment, groups, users);
        this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("commandDialog.hide();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
        // The "onSubmit" template parameter must hold a one-argument callback taking the command
        // list. It is invoked only when the parsed list contains at least one command.
        if (!(Sequence.<ICommand>fromIterable(commandList.getCommands()).isEmpty())) {
          ((_FunctionTypes._void_P1_E0<ICommandList>) getTemplateParameters().get("onSubmit"))
            .invoke(commandList);
        }
      }
    } finally {
      // Runs on every outcome, including the early return and a propagated exception, so the
      // client's Apply button is never left disabled.
      this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "submitButton"))));
          builderContext.append("\", []).disabled = false;");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    }
  }

  private void showDlg(Entity focusedIssue, String selectedIssuesIds, boolean allIssuesSelected) {
    // Resolves the selection and opens the dialog. A selection that resolves empty falls back to
    // the focused issue in createContext.
    show(focusedIssue, getSelectedIssues(selectedIssuesIds, allIssuesSelected));
  }

  public void headlessSubmit(Entity focusedIssue, String command, String selectedIssuesIds, boolean allIssuesSelected, boolean useMarkdown) {
    // The context is rebuilt from the request, so a headless submit does not depend on an earlier
    // show. It then submits with no comment, no visibility and notifications on.
    context = createContext(focusedIssue, getSelectedIssues(selectedIssuesIds, allIssuesSelected));
    submit(command, null, null, null, false, useMarkdown);
  }

  public void headlessSubmitFromAssign(Entity focusedIssue, String command, String selectedIssuesIds, boolean allIssuesSelected, boolean useMarkdown) {
    // Performs the same steps as headlessSubmit; the separate event path is picked on the client
    // by `commandDialog.fromAssign`.
    context = createContext(focusedIssue, getSelectedIssues(selectedIssuesIds, allIssuesSelected));
    submit(command, null, null, null, false, useMarkdown);
  }

  public void repeatLastCommand(Entity focusedIssue, String selectedIssuesIds, boolean allIssuesSelected, boolean useMarkdown) {
    // The cache is per current user, so the replayed command is the last one that user ran
    // successfully through doSubmit.
    CachedRecentCommand lastCommand = RecentCommandsCache.get(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()).getLastCommand();
    if (log.isDebugEnabled()) {
      log.debug("Repeat last command: " + lastCommand);
    }
    // With nothing cached, the user gets an info message and no context or command state changes.
    if (lastCommand == null) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessageDefault(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandDialog_TemplateController.There_is_not_last_command_to_execute")));
    } else {
      context = createContext(focusedIssue, getSelectedIssues(selectedIssuesIds, allIssuesSelected));
      // The cached option, comment, groups and users are replayed through the normal submit
      // checks, with notifications on whatever the original call used.
      submit(lastCommand.getOption(), lastCommand.getComment(), lastCommand.getVisibleGroups(), lastCommand.getVisibleUsers(), false, useMarkdown);
    }
  }

  /**
   * Parses the command, then picks one of five outcomes: reload, alert, confirmation dialog,
   * silent-apply suggestion, or direct doSubmit. The confirmation paths defer execution to the
   * closures in confirmParams.
   */
  public void submit(String command, String comment, Iterable<Entity> visibilityGroups, Iterable<Entity> visibilityUsers, boolean disableNotifications, boolean useMarkdown) {
    // Reparsing against the current context replaces both `commandList` and `commentCommand`, so
    // state from an earlier submit never leaks into this one.
    updateCommandList(command, comment, useMarkdown);
    // The visibility groups and users apply only to the comment. Without comment text there is no
    // executor to receive them.
    if (commentCommand != null) {
      AddCommentCommandExecutor executor = (AddCommentCommandExecutor) commentCommand.getCommandExecutor();
      executor.setGroups(visibilityGroups);
      executor.setUsers(visibilityUsers);
    }
    // Without a context the selection is unknown, so the client is told to reload instead of
    // running anything.
    if (context == null) {
      this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("Webr.Event.reload();");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    } else {
      // Built before the branches so every confirmation path shares the same parameters. The Apply
      // and Silent Apply closures capture this call's arguments for a later doSubmit.
      CommandDialogConfirmParams confirmParams = new CommandDialogConfirmParams(disableNotifications, needToShowSilentApplyConfirmation(), getApply(command, comment, visibilityGroups, visibilityUsers), getSilentApply(command, comment, visibilityGroups, visibilityUsers));
      // A delete drops the comment command first, and then always asks for confirmation unless the
      // selection is over the delete limit.
      if (commandList.hasDeleteIssueCommand()) {
        if (commentCommand != null) {
          commandList.removeCommand(commentCommand);
          commentCommand = null;
        }
        if (isAppliedForAll()) {
          int size = getIssuesCount();
          // Only checked when the selection exceeds one results page. Above the limit the user
          // gets an alert and the method returns with no confirmation.
          if (size > CommandDialogParams.MAX_ISSUES_TO_DELETE) {
            final String text = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandDialog_TemplateController.It_s_impossible_to_delete_more_than_{0}_issues_at_a_time_Please_refine_your_search_request", CommandDialogParams.MAX_ISSUES_TO_DELETE);
            this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.appendIndent();
                builderContext.append("window.alert(\"");
                builderContext.append(JsStringUtil.stringLiteral(text));
                builderContext.append("\");");
                builderContext.appendNewLine();
                builderContext.appendNewLine();
              }
            }, false, this)));
            return;
          }
        }
        // The confirmation text carries the selection count, which getIssuesCount has already
        // cached.
        String text = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandDialog_TemplateController.You_are_about_to_delete_{0}_issues_This_operation_cannot_be_reverted_Are_you_sure", getIssuesCount());
        ((CommandDialogConfirmation_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("confirmationDialog")).show(text, confirmParams);
      } else if (isAppliedForAll()) {
        int size = getIssuesCount();
        // The update limit applies only past one results page and only to users without
        // ADMIN_UPDATE_APP. Those users skip the alert but still have to confirm.
        if ((size > CommandDialogParams.MAX_ISSUES_TO_UPDATE) && (!(((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.ADMIN_UPDATE_APP, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())))) {
          final String text = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandDialog_TemplateController.Can_t_update_more_then_{0}_issues_at_a_time_Super_admin_permissions_are_required", CommandDialogParams.MAX_ISSUES_TO_UPDATE);
          this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("window.alert(\"");
              builderContext.append(JsStringUtil.stringLiteral(text));
              builderContext.append("\");");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, this)));
        } else {
          String text = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandDialog_TemplateController.You_are_about_to_change_{0}_issues_Would_you_like_to_proceed", size);
          ((CommandDialogConfirmation_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("confirmationDialog")).show(text, confirmParams);
        }
      } else if (commentCommand != null && (getIssuesCount() > 1)) {
        String text = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandDialog_TemplateController.You_are_going_to_add_the_same_comment_to_{0}_issues_Are_you_sure", getIssuesCount());
        ((CommandDialogConfirmation_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("confirmationDialog")).show(text, confirmParams);
      } else {
        // Offers silent apply only when notifications are still on and
        // needToShowSilentApplyConfirmation holds. This dialog passes false for the suggest flag,
        // while the earlier branches keep the computed value.
        if (!(disableNotifications) && needToShowSilentApplyConfirmation()) {
          confirmParams.setShowSilentApplySuggest(false);
          ((CommandDialogConfirmation_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("confirmationDialog")).show(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandDialog.You_are_about_to_apply_the_same_command_to_a_bunch_of_issues_Would_you_like_to_apply_it_silently_without_sending_notifications"), confirmParams);
        } else {
          // Direct path: no confirmation is needed, so execution happens within this request.
          doSubmit(command, comment, visibilityGroups, visibilityUsers, disableNotifications);
        }
      }
    }
  }

  public void submit(String command, String comment, boolean disableNotifications, boolean useMarkdown) {
    try {
      // Groups and users come from the "vg" child's current selection. A ForbiddenException thrown
      // anywhere in the nested submit becomes an error message instead of a failed request.
      submit(command, comment, ((VisibilityGroup_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("vg")).getGroups(), ((VisibilityGroup_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("vg")).getUsers(), disableNotifications, useMarkdown);
    } catch (ForbiddenException e) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, e.getMessage()));
    }
  }

  public void submitFromAssign(String command, String comment, boolean disableNotifications, boolean useMarkdown) {
    try {
      // Same as the four-argument submit; kept as its own event target for the assign flow.
      submit(command, comment, ((VisibilityGroup_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("vg")).getGroups(), ((VisibilityGroup_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("vg")).getUsers(), disableNotifications, useMarkdown);
    } catch (ForbiddenException e) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, e.getMessage()));
    }
  }

  private boolean needToShowSilentApplyConfirmation() {
    // True only when the user can disable notifications, Jabber or SMTP notifications are enabled,
    // the count is at least MIN_ISSUES_TO_SUGGEST_SILENT (a count equal to it qualifies) and the
    // user's profile asks for batch silent-apply suggestions. It calls getIssuesCount, so it needs
    // a context.
    return canDisableNotifications && (PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationsConfig"), "enableJabber", Boolean.class, null) || PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationsConfig"), "enableSmtp", Boolean.class, null)) && getIssuesCount() >= CommandDialogParams.MIN_ISSUES_TO_SUGGEST_SILENT && ((UserProfileService) ServiceLocator.getBean("userProfileService")).getGeneralUserProfile(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()).isSuggestBatchSilentApply();
  }

  private void show(Entity focusedIssue, Iterable<Entity> selectedIssues) {
    // Opening the dialog replaces the context and clears the cached count through createContext.
    this.context = createContext(focusedIssue, selectedIssues);
    final Wrappers._T<String> commandFor = new Wrappers._T<String>();
    // More than one issue gives an "{0} issues" label. A single issue gives "new issue" for a
    // draft, otherwise its id and summary.
    if (QueryOperations.getSize(this.context.getSelectedIssues()) > 1) {
      commandFor.value = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandDialog_TemplateController.{0}_issues", QueryOperations.getSize(this.context.getSelectedIssues()));
    } else {
      Entity i = QueryOperations.getFirst(this.context.getSelectedIssues());
      if (((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).isDraft(i)) {
        commandFor.value = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandDialog_TemplateController.new_issue");
      } else {
        commandFor.value = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandDialog_TemplateController.{0}_{1}", ((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).getId(i), PrimitiveAssociationSemantics.get(i, "summary", String.class, null));
      }
    }
    final String commandForText = commandFor.value;
    // `commandFor` first holds plain text and is then overwritten with HTML. The plain copy sits
    // in a final local because the inner class cannot read a changing value.
    commandFor.value = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommandDialog_TemplateController.Command_for_{action}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"dark\">");
            // The issue text is HTML-escaped inside the dark span, so a summary containing markup
            // shows as text.
            builderContext.append(HtmlStringUtil.html(commandForText));
            builderContext.append("</span>");
          }
        });
      }
    }, false);
    // Computed for each opening from the selected projects' UPDATE access. It decides both the
    // silent button's visibility here and later silent-apply suggestions.
    canDisableNotifications = SetSequence.fromSet(this.context.getSelectedProjects()).all(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((ProjectImpl) DnqUtils.getPersistentClassInstance(it, "Project")).isAccessible(Operation.UPDATE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), it);
      }
    });
    if (canDisableNotifications) {
      this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("$(cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "silentSubmitButton"))));
          builderContext.append("\", [])).show();");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    } else {
      this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("$(cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "silentSubmitButton"))));
          builderContext.append("\", [])).hide();");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    }
    // The label HTML is escaped as a JavaScript string literal. The submit button is re-enabled
    // before `serverProcessedShow` lets the client finish opening.
    this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("$(cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "newCommandTextLabel"))));
        builderContext.append("\", [])).html(\"");
        builderContext.append(JsStringUtil.stringLiteral(commandFor.value));
        builderContext.append("\");");
        builderContext.appendNewLine();
        // undisable
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "submitButton"))));
        builderContext.append("\", []).disabled = false;");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("$(cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "silentSubmitButton"))));
        builderContext.append("\", []));");
        builderContext.appendNewLine();
        builderContext.appendIndent();

        builderContext.append("commandDialog.serverProcessedShow();");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
    ((VisibilityGroup_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("vg")).getTemplateParameters().put("context", this.context);
    ((VisibilityGroup_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("vg")).reset();
    Widget.addCommandResponseSafe(((VisibilityGroup_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("vg")), HtmlTemplate.refresh(((VisibilityGroup_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("vg"))));
    ((CommandCommentPreview_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ccp")).getTemplateParameters().put("comment", "");
    ((CommandCommentPreview_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ccp")).getTemplateParameters().put("context", this.context);
    Widget.addCommandResponseSafe(((CommandCommentPreview_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ccp")), HtmlTemplate.refresh(((CommandCommentPreview_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ccp"))));
  }

  public ICommandList getCommandsRoot() {
    // Returns the last parsed list, which is null until submit or repeatLastCommand has run on
    // this component.
    return this.commandList;
  }

  /**
   * Builds a new Context without assigning it; callers store it in `context`. An empty selection
   * falls back to just the focused issue, so with no ids selected and focused issue X the context
   * holds [X].
   */
  private Context createContext(Entity focusedIssue, Iterable<Entity> selectedIssues) {
    Context context = new Context();
    if (QueryOperations.isEmpty(selectedIssues)) {
      selectedIssues = Sequence.<Entity>singleton(focusedIssue);
    }
    context.setSelectedIssues(selectedIssues);
    // Clearing the cached count here keeps getIssuesCount in step with the selection this context
    // carries.
    issuesCount = null;
    return context;
  }

  /**
   * Keeps `commentCommand` in step with the comment text. Non-empty text adds a new comment
   * command or updates the existing one, and null or empty text removes it. Without a parsed list
   * there is nothing to attach to.
   */
  private void updateCommentCommand(String commentText, boolean useMarkdown) {
    if (commandList == null) {
      return;
    }
    if (commentText != null && commentText.length() > 0) {
      if (commentCommand == null) {
        // The executor starts with no groups or users; submit sets them right after parsing.
        AddCommentCommandExecutor ex = new AddCommentCommandExecutor(commentText, null, null);
        ex.setUsesMarkdown(useMarkdown);
        commentCommand = new OneCellCommand(commandList, new CommentCell(), ex);
        commandList.addCommand(commentCommand);
      } else {
        AddCommentCommandExecutor executor = (AddCommentCommandExecutor) commentCommand.getCommandExecutor();
        executor.setText(commentText);
        executor.setUsesMarkdown(useMarkdown);
      }
    } else if (commentCommand != null) {
      commandList.removeCommand(commentCommand);
      commentCommand = null;
    }
  }

  /**
   * Only updates and refreshes the preview child; the command list is rebuilt from the comment at
   * submit time.
   */
  void commentTextChanged(String commentText, boolean useMarkdown) {
    ((CommandCommentPreview_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ccp")).getTemplateParameters().put("comment", commentText);
    ((CommandCommentPreview_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ccp")).getTemplateParameters().put("useMarkdown", useMarkdown);
    Widget.addCommandResponseSafe(((CommandCommentPreview_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ccp")), HtmlTemplate.refresh(((CommandCommentPreview_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ccp"))));
  }

  private void updateCommandList(String newCommandText, String commentText, boolean useMarkdown) {
    // The parse uses the current context, so the same command text can resolve differently for
    // different selections.
    commandList = ((CommandService) ServiceLocator.getBean("commandService")).parse(newCommandText, this.context);
    // The old comment command belonged to the previous list. Clearing it makes
    // updateCommentCommand create a new one inside the new list instead of updating a stale
    // executor.
    commentCommand = null;
    updateCommentCommand(commentText, useMarkdown);
  }

  private boolean isAppliedForAll() {
    int size = getIssuesCount();
    // True when the selection exceeds one page of the user's search results. With 50 results per
    // page, 50 issues is false and 51 is true.
    return size > ((UserProfileService) ServiceLocator.getBean("userProfileService")).getSearchRequest(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()).getResultsPerPage();
  }

  public int getIssuesCount() {
    // Counted once per context. The count needs `context` to be set, otherwise the selected-issues
    // lookup cannot run.
    if (issuesCount == null) {
      issuesCount = QueryOperations.getSize(this.context.getSelectedIssues());
    }
    return issuesCount;
  }

  /**
   * Appends the text wrapped in spaces to the command input on the client. For an input of "State
   * Fixed" and the text "Assignee", the input becomes "State Fixed Assignee ".
   */
  private void appendCommandText(final String command) {
    this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "newCommandText"))));
        builderContext.append("\", []).value = cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "newCommandText"))));
        builderContext.append("\", []).value + \" \" + \"");
        builderContext.append(JsStringUtil.stringLiteral(command));
        builderContext.append("\" + \" \";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
  }

  private boolean executeCommand(boolean disableNotifications) {
    // The silent marker is added before execution and removed in finally, so it cannot stay set
    // after an exception. The silent-apply statistic is counted even if execution then fails.
    if (disableNotifications) {
      ((EventMarker) ServiceLocator.getBean("silentApplyEventMarker")).add();
      ((StatisticsService) ServiceLocator.getBean("statService")).incForUser((StatisticsFeatureDescription) ServiceLocator.getBean("featureCommandSilentApply"));
    }
    try {
      // The flush persists the transient session's changes. The apply statistic and the true
      // result come only after it succeeds.
      commandList.execute();
      DnqUtils.getCurrentTransientSession().flush();
      ((StatisticsService) ServiceLocator.getBean("statService")).incForUser((StatisticsFeatureDescription) ServiceLocator.getBean("featureCommandApply"));
      return true;
    } catch (FieldRequiredException fre) {
      handleFieldRequiredException(fre);
    } finally {
      if (disableNotifications) {
        ((EventMarker) ServiceLocator.getBean("silentApplyEventMarker")).remove();
      }
    }
    return false;
  }

  private void handleFieldRequiredException(FieldRequiredException fre) {
    // Reverting discards any partial changes the list made before the exception. Then the field's
    // name is appended to the command input so the user can supply a value and resubmit.
    DnqUtils.getCurrentTransientSession().revert();
    String fieldName = fre.getExtendedFieldName();
    if (fieldName != null && fieldName.length() > 0) {
      appendCommandText(fieldName);
    }
  }

  private Iterable<Entity> getSelectedIssues(String selectedIssuesIds, boolean allIssuesSelected) {
    // "All selected" takes the issues from the "filterData" template parameter. Otherwise the
    // packaged id string from the client is turned into issues by CommandRestUtil.
    if (allIssuesSelected) {
      return ((FilterData) getTemplateParameters().get("filterData")).getIssues(true, true);
    } else {
      return CommandRestUtil.toIssues(selectedIssuesIds);
    }
  }

  public void applyQuickFix(String command, String quickFixId) {
    // The command is parsed again against the current context, since quick fixes belong to the
    // parsed commands, not to `commandList`.
    ICommandList list = ((CommandService) ServiceLocator.getBean("commandService")).parse(command, this.context);
    CommandQuickFix fix = null;
    // The id check runs after the parse, so a missing id still costs one parse before the
    // IllegalArgumentException.
    if (quickFixId == null || quickFixId.length() == 0) {
      throw new IllegalArgumentException();
    }
    // `break` leaves only the inner loop. If several commands offer the same id, the one found
    // last is the one applied.
    for (ICommand parsedCommand : Sequence.<ICommand>fromIterable(list.getCommands())) {
      for (CommandQuickFix quickFix : CollectionSequence.<CommandQuickFix>fromCollection(parsedCommand.getQuickFixes())) {
        if (quickFixId.equals(quickFix.getId())) {
          fix = quickFix;
          break;
        }
      }
    }
    if (fix != null) {
      // After the fix is applied, the client re-underlines and suggests at the current caret
      // position.
      fix.apply();
      this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("commandDialog.underlineAndSuggest(cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "newCommandText"))));
          builderContext.append("\", []).getCaretPosition());");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    } else {
      // An unknown id fails the request with a localized LogicException.
      throw new LogicException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandDialog.Cannot_apply_fix"));
    }
  }

  /**
   * Closure for the confirmation dialog's Silent Apply. It captures this submit's arguments and
   * calls doSubmit with notifications disabled.
   */
  private _FunctionTypes._void_P0_E0 getSilentApply(final String command, final String comment, final Iterable<Entity> groups, final Iterable<Entity> users) {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        doSubmit(command, comment, groups, users, true);
      }
    };
  }

  /**
   * Closure for the confirmation dialog's Apply, identical to getSilentApply except that
   * notifications stay on.
   */
  private _FunctionTypes._void_P0_E0 getApply(final String command, final String comment, final Iterable<Entity> groups, final Iterable<Entity> users) {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        doSubmit(command, comment, groups, users, false);
      }
    };
  }


  /**
   * Static accessor for the context field; it returns null for a null instance.
   */
  public static Context get$Context(CommandDialog_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.context;
    }
    return null;
  }


  /**
   * Static setter for the context field. It returns the stored value, or null when the instance is
   * null and nothing was stored.
   */
  public static Context set$Context(CommandDialog_HtmlTemplateComponent instance, Context value) {
    if (instance != null) {
      instance.context = value;
      return value;
    }
    return null;
  }
}

/*
 * Removes links of one link prototype between a fixed target issue and each issue the command is
 * applied to. It also renders a localized HTML description of the removal. The outward flag fixes
 * the direction in both places: the unlink argument order in execute and the role name from
 * getRoleName. getPresentation picks one of three message templates from the issues selected in
 * ctx: several issues, a single draft issue, or a single saved issue.
 */
package jetbrains.youtrack.commands.impl;

import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.IContext;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class RemoveLinkCommandExecutor extends BaseCommandExecutor {
  /**
   * The issue on the far end of every link removed; presentation renders it as a hyperlink.
   */
  private Entity issue;
  private Entity linkPrototype;
  private IContext ctx;
  /**
   * When true, the processed issue goes first in unlink; when false, the target issue goes first.
   */
  private boolean outward;

  public RemoveLinkCommandExecutor(IContext ctx, Entity linkPrototype, boolean outward, Entity issue) {
    this.ctx = ctx;
    this.linkPrototype = linkPrototype;
    this.issue = issue;
    this.outward = outward;
  }

  /**
   * Receives each processed issue in turn; the link prototype instance performs the actual unlink.
   */
  public void execute(Entity it) {
    if (outward) {
      ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype")).unlink(it, issue, linkPrototype);
    } else {
      ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype")).unlink(issue, it, linkPrototype);
    }
  }

  /**
   * Returns the role name for the current direction, for example the text shown as {relates_to}.
   */
  public String getDebugDescription() {
    return ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype")).getRoleName(outward, linkPrototype);
  }

  public String getPresentation() {
    // With more than one selected issue, the count template is used; the count is computed again
    // inside the closure to fill {count}.
    if (QueryOperations.getSize(ctx.getSelectedIssues()) > 1) {
      return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("RemoveLinkCommandExecutor.Remove_{count}_issues_{relates_to}_{issue}", builderContext, new Object[]{QueryOperations.getSize(RemoveLinkCommandExecutor.this.ctx.getSelectedIssues()), new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.append("<span class=\"bold\">");
              // The role name is HTML-escaped before it goes inside the bold span.
              builderContext.append(HtmlStringUtil.html(((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(RemoveLinkCommandExecutor.this.linkPrototype, "IssueLinkPrototype")).getRoleName(RemoveLinkCommandExecutor.this.outward, RemoveLinkCommandExecutor.this.linkPrototype)));
              builderContext.append("</span>");
            }
          }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.append("<span class=\"bold\">");
              // The newline and indent calls only lay out the generated markup. The href is the
              // escaped URL from getUrl(true, ...), and the link text is the issue id.
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append("<a href=\"");
              builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(RemoveLinkCommandExecutor.this.issue, "Issue")).getUrl(true, RemoveLinkCommandExecutor.this.issue)));
              builderContext.append("\">");
              builderContext.append(((IssueImpl) DnqUtils.getPersistentClassInstance(RemoveLinkCommandExecutor.this.issue, "Issue")).getId(RemoveLinkCommandExecutor.this.issue));
              builderContext.append("</a>");
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</span>");
            }
          }});
        }
      }, false);
    }
    // Reached only when at most one issue is selected; the first selected issue is the subject of
    // the message.
    final Entity i = QueryOperations.getFirst(ctx.getSelectedIssues());
    // A draft issue is described as a new issue, so this template takes only the role name and the
    // target link.
    if (((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).isDraft(i)) {
      return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("RemoveLinkCommandExecutor.Remove_new_issue_{relates_to}_{issue}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.append("<span class=\"bold\">");
              builderContext.append(HtmlStringUtil.html(((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(RemoveLinkCommandExecutor.this.linkPrototype, "IssueLinkPrototype")).getRoleName(RemoveLinkCommandExecutor.this.outward, RemoveLinkCommandExecutor.this.linkPrototype)));
              builderContext.append("</span>");
            }
          }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.append("<span class=\"bold\">");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append("<a href=\"");
              builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(RemoveLinkCommandExecutor.this.issue, "Issue")).getUrl(true, RemoveLinkCommandExecutor.this.issue)));
              builderContext.append("\">");
              builderContext.append(((IssueImpl) DnqUtils.getPersistentClassInstance(RemoveLinkCommandExecutor.this.issue, "Issue")).getId(RemoveLinkCommandExecutor.this.issue));
              builderContext.append("</a>");
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</span>");
            }
          }});
        }
      }, false);
    }
    // For a single saved issue, the template's first argument is the selected issue's id, followed
    // by the role name and the target link.
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("RemoveLinkCommandExecutor.Remove_{issue}_{relates_to}_{issue}", builderContext, new Object[]{((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).getId(i), new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            builderContext.append(HtmlStringUtil.html(((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(RemoveLinkCommandExecutor.this.linkPrototype, "IssueLinkPrototype")).getRoleName(RemoveLinkCommandExecutor.this.outward, RemoveLinkCommandExecutor.this.linkPrototype)));
            builderContext.append("</span>");
          }
        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<a href=\"");
            builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(RemoveLinkCommandExecutor.this.issue, "Issue")).getUrl(true, RemoveLinkCommandExecutor.this.issue)));
            builderContext.append("\">");
            builderContext.append(((IssueImpl) DnqUtils.getPersistentClassInstance(RemoveLinkCommandExecutor.this.issue, "Issue")).getId(RemoveLinkCommandExecutor.this.issue));
            builderContext.append("</a>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</span>");
          }
        }});
      }
    }, false);
  }
}

/*
 * Factory that creates comment preview template components. It builds either a standalone
 * component with the default CommandCommentPreview name, or one attached to a parent with a given
 * name and parameters.
 */
package jetbrains.youtrack.commands.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class CommandCommentPreview_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new CommandCommentPreview_HtmlTemplateComponent();
  }

  /**
   * Uses the parent-and-name constructor, which leaves the action controller null.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new CommandCommentPreview_HtmlTemplateComponent(parent, name, params);
  }
}

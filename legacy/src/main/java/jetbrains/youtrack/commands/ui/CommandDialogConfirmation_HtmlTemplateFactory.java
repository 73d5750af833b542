/*
 * Creates CommandDialogConfirmation_HtmlTemplateComponent instances for the template framework. An
 * instance is either standalone under its default template name, or bound to a given parent,
 * template name and parameter map.
 */
package jetbrains.youtrack.commands.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class CommandDialogConfirmation_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new CommandDialogConfirmation_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new CommandDialogConfirmation_HtmlTemplateComponent(parent, name, params);
  }
}

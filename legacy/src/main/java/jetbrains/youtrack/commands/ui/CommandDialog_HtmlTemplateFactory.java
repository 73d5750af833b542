/*
 * Creates CommandDialog_HtmlTemplateComponent instances for the template framework. An instance is
 * created either with no arguments or with a given parent, name and parameter map.
 */
package jetbrains.youtrack.commands.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class CommandDialog_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new CommandDialog_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new CommandDialog_HtmlTemplateComponent(parent, name, params);
  }
}

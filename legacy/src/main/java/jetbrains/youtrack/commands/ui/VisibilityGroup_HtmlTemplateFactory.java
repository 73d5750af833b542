/*
 * Creates VisibilityGroup template components, either on their own under the default template name
 * or attached to a parent with a given name and parameters.
 */
package jetbrains.youtrack.commands.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class VisibilityGroup_HtmlTemplateFactory implements ITemplateFactory {
  public VisibilityGroup_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new VisibilityGroup_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new VisibilityGroup_HtmlTemplateComponent(parent, name, params);
  }
}

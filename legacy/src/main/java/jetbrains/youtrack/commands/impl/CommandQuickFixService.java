/*
 * Collects quick fixes for a field value by asking each provider in turn and concatenating their
 * results in provider order.
 */
package jetbrains.youtrack.commands.impl;

import java.util.ArrayList;
import java.util.Collection;

import jetbrains.youtrack.api.commands.CommandQuickFix;
import jetbrains.youtrack.api.commands.CommandQuickFixProvider;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;

public class CommandQuickFixService {

  private Collection<CommandQuickFixProvider> myProviders;

  public CommandQuickFixService() {
  }

  public Collection<CommandQuickFix> provideQuickFixes(IField field, String value, IContext context) {
    Collection<CommandQuickFix> fixes = new ArrayList<CommandQuickFix>();
    // A null provider collection gives an empty list rather than an exception.
    if (getProviders() != null) {
      for (CommandQuickFixProvider provider : getProviders()) {
        Collection<CommandQuickFix> providedFixes = provider.provideFixes(field, value, context);
        // A provider may return null, and that counts as no fixes.
        if (providedFixes != null) {
          fixes.addAll(providedFixes);
        }
      }
    }
    return fixes;
  }

  public Collection<CommandQuickFixProvider> getProviders() {
    return myProviders;
  }

  /**
   * The collection is kept as given, so later changes made to it are seen by provideQuickFixes.
   */
  public void setProviders(Collection<CommandQuickFixProvider> value) {
    myProviders = value;
  }
}

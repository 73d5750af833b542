// Stand-in for the host's command field (jetbrains.youtrack.api.parser).
package jetbrains.youtrack.api.parser;

import jetbrains.youtrack.api.commands.ICommandExecutorFactory;
import jetbrains.youtrack.api.commands.PredefinedCommandType;
import jetbrains.youtrack.api.context.ICommandContext;
import jetbrains.youtrack.core.persistent.issue.XdProject;
import jetbrains.youtrack.parser.api.PrefixIterableKey;

public interface IField {
  String getPresentation();
  Iterable<PrefixIterableKey<?>> getCommandTreeKeys(ICommandContext context);
  boolean canRemoveInProject(XdProject project);
  boolean matchesCommandType(PredefinedCommandType type);
  boolean isPrototyped();
  boolean getHasProjectSpecificValues();
  String getValueRequiredMessage(PredefinedCommandType type);
  ICommandExecutorFactory getAddValueCommandExecutorFactory(ICommandContext context);
  ICommandExecutorFactory getRemoveValueCommandExecutorFactory(ICommandContext context);
}

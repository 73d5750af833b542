// Stand-in for the host's executor creation (jetbrains.youtrack.api.commands), the part of
// ICommandExecutorFactory whose result some factories may leave null.
package jetbrains.youtrack.api.commands;

import jetbrains.youtrack.api.context.ICommandContext;
import jetbrains.youtrack.api.parser.IField;

public interface CommandExecutorCreator {
  ICommandExecutor create(ICommandList commandList, PredefinedCommandType commandType, IField field, ICommandContext context);
}

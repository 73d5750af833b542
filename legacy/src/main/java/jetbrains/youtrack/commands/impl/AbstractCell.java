/*
 * Base for the cells of a command. Each cell reaches the command list's tokens, prefix trees and
 * context through the owning command, which is set by setCommand. By default a cell is not an
 * error, has empty text and has no quick fixes.
 */
package jetbrains.youtrack.commands.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import jetbrains.youtrack.api.commands.CommandQuickFix;
import jetbrains.youtrack.api.commands.ICell;
import jetbrains.youtrack.api.commands.ICommand;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.parser.api.IPrefixTreesData;
import jetbrains.youtrack.parser.api.IWord;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractCell implements ICell {

  protected static Log log = LogFactory.getLog(AbstractCell.class);

  /**
   * Stays null until setCommand is called; getPrefixTrees and getContext dereference it and its
   * command list without a check, so they need both set first.
   */
  ICommand command;

  public void setCommand(ICommand command) {
    this.command = command;
  }

  public ICommand getCommand() {
    return command;
  }

  IPrefixTreesData getPrefixTrees() {
    return command.getCommandList().getPrefixTrees();
  }

  IContext getContext() {
    return command.getCommandList().getContext();
  }

  /**
   * When there is no command yet, or the command has no command list, this logs a warning carrying
   * an IllegalStateException and returns an empty list. Callers that count tokens then see zero.
   */
  List<IWord> getTokens() {
    if (command == null) {
      if (log.isWarnEnabled()) {
        log.warn(new IllegalStateException("No command is defined for a cell (JT-38213): " + this.getClass() + " " + this.getText()));
      }
    } else if (command.getCommandList() == null) {
      if (log.isWarnEnabled()) {
        log.warn(new IllegalStateException("No command list found in command (JT-38213): " + command.getDebugDescription()));
      }
    } else {
      return command.getCommandList().getTokens();
    }
    return Collections.emptyList();
  }

  /**
   * Type 3 marks an error cell and 2 any other; isError alone decides which.
   */
  public int getType() {
    return isError() ? 3 : 2;
  }

  public String getText() {
    return "";
  }

  public boolean isError() {
    return false;
  }

  public Collection<CommandQuickFix> getQuickFix() {
    return Collections.emptyList();
  }
}

/*
 * Base for commands that keep their command list and executor and derive their error state, HTML
 * text and quick fixes from the cells that subclasses supply through getCells. A command counts as
 * an error as soon as any of its cells does. That decides whether the executor's presentation or
 * the escaped command text is shown.
 */
package jetbrains.youtrack.commands.impl;

import java.util.Collection;

import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.youtrack.api.commands.CommandQuickFix;
import jetbrains.youtrack.api.commands.ICell;
import jetbrains.youtrack.api.commands.ICommand;
import jetbrains.youtrack.api.commands.ICommandExecutor;
import jetbrains.youtrack.api.commands.ICommandList;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractCommand implements ICommand {

  protected ICommandList commandList;
  protected ICommandExecutor executor;

  protected AbstractCommand(ICommandList commandList, ICommandExecutor executor) {
    this.commandList = commandList;
    this.executor = executor;
  }

  /**
   * Scans cells in getCells order for the first whose isError is true; isError reads a null result
   * as no error cell.
   */
  protected ICell getFirstErrorCell() {
    return Sequence.fromIterable(getCells()).where(new IWhereFilter<ICell>() {
      public boolean accept(ICell it) {
        return it.isError();
      }
    }).first();
  }

  public ICommandExecutor getCommandExecutor() {
    return executor;
  }

  public ICommandList getCommandList() {
    return commandList;
  }

  public boolean isError() {
    return getFirstErrorCell() != null;
  }

  /**
   * Decided by the executor's type alone, so a command without an executor is never a delete.
   */
  public boolean isDelete() {
    return executor instanceof DeleteIssueCommandExecutor;
  }

  /**
   * The executor's presentation is returned unescaped, and only for error-free commands that have
   * an executor. Otherwise the plain command text is HTML-escaped, so characters such as < in
   * typed input are not sent as markup.
   */
  public String getHtmlText() {
    if (!(isError()) && executor != null) {
      return executor.getPresentation();
    } else {
      return StringEscapeUtils.escapeHtml(this.getText());
    }
  }


  @NotNull
  public Collection<CommandQuickFix> getQuickFixes() {
    // Flattens every cell's quick fixes in cell order, drops null entries and copies the rest into
    // a list, so the result is never null.
    return Sequence.fromIterable(getCells()).translate(new ITranslator2<ICell, CommandQuickFix>() {
      public Iterable<CommandQuickFix> translate(ICell it) {
        return it.getQuickFix();
      }
    }).where(new IWhereFilter<CommandQuickFix>() {
      public boolean accept(CommandQuickFix it) {
        return it != null;
      }
    }).toListSequence();
  }

}

/*
 * Picks a command parser for the current user, read from the "currentUser" bean: a banned user
 * gets a parser whose command list refuses everything, and any other user gets the regular
 * CommandParser. The refusing list still tokenizes the command text, but covers it with one error
 * cell. It offers no commands or suggestions, always reports errors, and throws SecurityException
 * when executed, so callers see the refusal both while parsing and on execution.
 */
package jetbrains.youtrack.commands.impl;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Collections;
import java.util.List;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.commands.ICell;
import jetbrains.youtrack.api.commands.ICommand;
import jetbrains.youtrack.api.commands.ICommandExecutor;
import jetbrains.youtrack.api.commands.ICommandList;
import jetbrains.youtrack.api.commands.ICommandParser;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.IPrefixTreesData;
import jetbrains.youtrack.parser.base.SuggestItem;
import jetbrains.youtrack.parser.lexer.Tokenizer;
import jetbrains.youtrack.parser.lexer.Word;

import org.jetbrains.annotations.NotNull;

public class CommandsParserFactory {
  private CommandsParserFactory() {
  }

  public static ICommandParser create() {
    ICommandParser parser;
    // The current user is fetched from the bean twice: once to get its UserImpl class instance and
    // once as the argument that isBanned checks.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).isBanned(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
      parser = new CommandsParserFactory.NoAccessParser();
    } else {
      parser = new CommandParser();
    }
    return parser;
  }

  private static class NoAccessParser implements ICommandParser {
    public NoAccessParser() {
    }

    public ICommandList parse(IPrefixTreesData data, String command, @NotNull IContext ctx) {
      return new CommandsParserFactory.NoAccessCommandList(command, data, ctx);
    }
  }

  private static class NoAccessCommandList implements ICommandList {
    private String text;
    private List<Word> tokens;
    private ICell errorCell;
    private Entity author;
    private IPrefixTreesData prefixTrees;
    private IContext context;

    public NoAccessCommandList(String command, IPrefixTreesData data, @NotNull IContext context) {
      this.text = command;
      this.author = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
      this.tokens = Tokenizer.toWords(command, false, false);
      this.prefixTrees = data;
      this.context = context;
      // The author must be assigned before this line because the error message built by
      // getDebugDescription reads it. The cell runs from 0 to one less than the token count, so
      // for an empty token list its end is -1.
      this.errorCell = new ErrorCell(0, ListSequence.fromList(this.tokens).count() - 1, this.getDebugDescription());
    }

    public String getText() {
      return this.text;
    }

    @NotNull
    public List<Word> getTokens() {
      return this.tokens;
    }

    /**
     * The list has exactly one cell, so only index 0 is valid.
     */
    public ICell getCell(int index) {
      if (index == 0) {
        return this.errorCell;
      } else {
        throw new ArrayIndexOutOfBoundsException(index);
      }
    }

    public int getCellIndex(ICell cell) {
      // Matching is by identity, so only the instance created in the constructor is found.
      if (cell == this.errorCell) {
        return 0;
      } else {
        throw new IllegalArgumentException("Cell not found");
      }
    }

    public ICell getLastCell() {
      return this.errorCell;
    }

    /**
     * Adding and removing are ignored, which keeps getCommands empty whatever callers pass in.
     */
    public void addCommand(ICommand command) {
    }

    public void removeCommand(ICommand command) {
    }

    public Iterable<ICommand> getCommands() {
      return Sequence.fromIterable(Collections.emptyList());
    }

    /**
     * Returns null for every category, so callers must handle a missing executor.
     */
    public ICommandExecutor getCommandExecutor(IField category) {
      return null;
    }

    public Iterable<ICell> getCells() {
      return Sequence.singleton(this.errorCell);
    }

    public void execute() {
      // The no-argument form defaults to flushing pages, but both forms end in the same exception.
      this.execute(true);
    }

    public void execute(boolean flushPages) {
      // Throws for every call, whatever flushPages is, carrying the same message as the error
      // cell.
      throw new SecurityException(this.getDebugDescription());
    }

    public IContext getContext() {
      return this.context;
    }

    public IPrefixTreesData getPrefixTrees() {
      return this.prefixTrees;
    }

    public String getDebugDescription() {
      // Falls back to "<no user>" when the author has no login value.
      return "User " + PrimitiveAssociationSemantics.get(this.author, "login", java.lang.String.class, "<no user>") + " has no access to commands";
    }

    public Iterable<SuggestItem> getSuggestions(int cursorPos) {
      return Sequence.fromIterable(Collections.emptyList());
    }

    public boolean hasDeleteIssueCommand() {
      return false;
    }

    public boolean hasErrors() {
      // Always true, so any caller that checks for errors before executing stops here.
      return true;
    }
  }
}

/*
 * Gives callers one entry point for parsing, suggesting and running issue commands. Parsing goes
 * to CommandUtil with either a given context or a Context holding one selected issue. Suggestions
 * are read through the "prefixTrees" bean with a per-thread limit, which getSuggestLimit reads
 * back. Execution parses through the "commandService" bean and throws a localized error if any
 * command is invalid. Otherwise it may append a comment command, wraps the run in the silent event
 * marker when asked, executes, and flushes the transient session.
 */
package jetbrains.youtrack.commands.facade;

import jetbrains.charisma.event.EventMarker;
import jetbrains.charisma.rest.RestUtil;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.IListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.CompositeLocalizationObject;
import jetbrains.mps.internationalization.runtime.IdentityLocalizationObject;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.commands.CommandService;
import jetbrains.youtrack.api.commands.ICommand;
import jetbrains.youtrack.api.commands.ICommandList;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IPrefixTrees;
import jetbrains.youtrack.api.parser.IPrefixTreesData;
import jetbrains.youtrack.commands.impl.AddCommentCommandExecutor;
import jetbrains.youtrack.commands.impl.CommentCell;
import jetbrains.youtrack.commands.impl.OneCellCommand;
import jetbrains.youtrack.commands.rest.CommandRestUtil;
import jetbrains.youtrack.parser.base.SuggestItem;

import org.jetbrains.annotations.NotNull;

public class CommandServiceImpl implements CommandService {

  // per-thread suggestion limit, reset to the default after each suggest call
  private static ThreadLocal<Integer> suggestLimit = new ThreadLocal<Integer>() {
    // Threads that never ran suggest read 15 from getSuggestLimit, and the finally block in
    // suggest hard-codes the same number, so the two values must change together.
    protected Integer initialValue() {
      return 15;
    }
  };
  /**
   * Dialog template text, set through setTemplate and returned by getCommandDialogTemplate; it
   * stays null until something sets it.
   */
  private String myTemplate;

  @Override
  public ICommandList parse(String command, @NotNull IContext context) {
    return CommandUtil.parse(command, context);
  }

  /**
   * Wraps the single issue as the context's selected issues and delegates to the IContext
   * overload, which ends in CommandUtil.parse.
   */
  public ICommandList parse(String command, final Entity issue) {
    Context context = new Context();
    context.setSelectedIssues(QueryOperations.<Entity>singleton(issue));
    return parse(command, context);
  }

  public String getCommandDialogTemplate() {
    return getTemplate();
  }

  public Iterable<String> createCommandFromIssue(Entity issue) {
    return CommandUtil.issueToCommandsFromBlank(issue);
  }

  public Iterable<Entity> decodeIssues(String issueIds) {
    return CommandRestUtil.toIssues(issueIds);
  }

  /**
   * Stores the limit before the read so any getSuggestLimit call on this thread during the read
   * returns the caller's limit, not 15.
   */
  @Override
  public Iterable<SuggestItem> suggest(final ICommandList commandList, final int caret, final int limit) {
    suggestLimit.set(limit);
    try {
      IPrefixTrees trees = (IPrefixTrees) ServiceLocator.getBean("prefixTrees");
      return (Iterable<SuggestItem>) trees.read(new _FunctionTypes._return_P1_E0<IListSequence<SuggestItem>, IPrefixTreesData>() {
        public IListSequence<SuggestItem> invoke(IPrefixTreesData it) {
          // The suggestions are cut to the limit and copied into a list inside the read, so
          // nothing is evaluated lazily after read returns; with limit 5 and 20 suggestions at the
          // caret, the first 5 come back.
          return Sequence.<SuggestItem>fromIterable(commandList.getSuggestions(caret)).take(limit).toListSequence();
        }
      });
    } finally {
      // Runs even when the read throws, so a reused thread never keeps a previous caller's limit.
      suggestLimit.set(15);
    }
  }

  public ICommandList execute(Entity issue, String command) {
    // Runs with no comment, no visibility group and without the silent marker.
    return execute(issue, command, null, null, false);
  }

  @Override
  public ICommandList execute(Entity issue, String command, String comment, String groupName, boolean silent) {
    return execute(QueryOperations.<Entity>singleton(issue), command, comment, groupName, silent);
  }

  /**
   * Shared body of both execute overloads: parse, reject on any error, otherwise run the list and
   * flush.
   */
  private ICommandList execute(Iterable<Entity> issues, String command, String comment, String groupName, boolean silent) {
    Context context = new Context();
    context.setSelectedIssues(issues);
    // A null or empty command is parsed as the single space " ", so parse never receives an empty
    // string.
    if (command == null || command.length() == 0) {
      command = " ";
    }
    ICommandList commandList = ((CommandService) ServiceLocator.getBean("commandService")).parse(command, context);
    if (commandList.hasErrors()) {
      if (commandList.hasErrors()) {
        CompositeLocalizationObject errors = new CompositeLocalizationObject();
        IdentityLocalizationObject newLine = new IdentityLocalizationObject("\n");
        // The message starts with the whole command text, then adds one line per erroneous
        // command, each HTML-escaped.
        errors.append(new LocalizationObject("Issue.Command_{0}_is_invalid", new Object[]{command}));
        errors.append(newLine);

        for (ICommand cmd : Sequence.fromIterable(commandList.getCommands())) {
          if (cmd.isError()) {
            errors.append(new LocalizationObject("Issue.Unknown_command_{0}", new Object[]{BaseHtmlStringUtil.html(cmd.getText())}));
            errors.append(newLine);
          }
        }
        // Nothing has executed at this point, so a rejected command leaves the issues unchanged.
        throw new LocalizedLogicException(errors);
      }
    } else {
      // The comment is trimmed only for this check: "   " trims to "" and adds nothing, while " hi
      // " passes and is stored untrimmed. No comment is attached when the list deletes the issue.
      if (isNotEmpty(comment == null ? null : comment.trim()) && !commandList.hasDeleteIssueCommand()) {
        // Resolves the group that limits who can see the comment; with no group name the call
        // still runs and its result is passed on as given.
        Entity userGroup = RestUtil.getUserGroup(groupName, "permitted group");
        AddCommentCommandExecutor commentExecutor = new AddCommentCommandExecutor(comment, QueryOperations.<Entity>singleton(userGroup), null);
        // The comment becomes one more command in the same list, so it is executed and flushed
        // together with the parsed commands.
        commandList.addCommand(new OneCellCommand(commandList, new CommentCell(), commentExecutor));
      }
      // The marker is added before execution and removed in the finally block, so add and remove
      // stay paired even if execute or flush throws.
      if (silent) {
        ((EventMarker) ServiceLocator.getBean("silentApplyEventMarker")).add();
      }
      try {
        commandList.execute();
        // The flush runs only after execute returns normally; if execute throws, nothing is
        // flushed here.
        DnqUtils.getCurrentTransientSession().flush();
      } finally {
        if (silent) {
          ((EventMarker) ServiceLocator.getBean("silentApplyEventMarker")).remove();
        }
      }
    }
    // On this path the list has either been executed or the call threw earlier, so callers never
    // receive an unexecuted list.
    return commandList;
  }

  @Override
  public int getSuggestLimit() {
    return suggestLimit.get();
  }

  public String getTemplate() {
    return myTemplate;
  }

  public void setTemplate(String value) {
    myTemplate = value;
  }

  /**
   * Returns false only for null or "", so whitespace alone counts as non-empty; this is why the
   * comment check trims first.
   */
  public static boolean isNotEmpty(String text) {
    return text != null && text.length() > 0;
  }

}

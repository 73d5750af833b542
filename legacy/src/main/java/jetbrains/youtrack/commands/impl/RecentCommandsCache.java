/*
 * Keeps an in-memory list of a user's recent commands for each HTTP session and offers them as
 * completion suggestions. The list is loaded from the user's profile and ordered by the
 * recentExecution property. get creates the cache lazily in a session field, and init fills the
 * list. commandExecuted stores a new run through RecentCommandImpl, then clears and reloads the
 * list under the write lock of the inherited readWriteLock. prepareSuggestItems filters the list
 * by the text before the caret, and getLastCommand returns the head of the list.
 */
package jetbrains.youtrack.commands.impl;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;

import jetbrains.charisma.smartui.persistent.RecentQueryCache;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.api.parser.LocalizedSuggestItemSeparator;
import jetbrains.youtrack.parser.base.SuggestItem;

import webr.framework.controller.BaseApplication;

public class RecentCommandsCache extends RecentQueryCache {
  /**
   * Placed at the top of a non-empty suggestion list; its description also becomes the group label
   * of every suggested command.
   */
  private static final SuggestItem SEPARATOR = new LocalizedSuggestItemSeparator("recent_commands.description");
  /**
   * Holds entries in store query order; commandExecuted rebuilds it completely rather than editing
   * it.
   */
  private List<CachedRecentCommand> commands  = ListSequence.<CachedRecentCommand>fromList(new LinkedList<CachedRecentCommand>());

  /**
   * Private, so instances come only from get or getForTesting.
   */
  private RecentCommandsCache(final Entity user) {
    init(user);
  }

  private void init(final Entity user) {
    // Walks profile.recentCommands of type RecentCommand, sorted by recentExecution with the
    // ascending flag false. Each row becomes a CachedRecentCommand snapshot of its command text,
    // comment blob as a string, permitted groups and users, and execution time.
    for (Iterator iterator = Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(AssociationSemantics.getToOne(user, "profile"), "recentCommands"), "RecentCommand", new SortByProperty(null, "recentExecution", false))).iterator(); iterator.hasNext();) {
      Entity rc = (Entity) iterator.next();
      ListSequence.fromList(commands).addElement(new CachedRecentCommand(user, PrimitiveAssociationSemantics.get(rc, "command", String.class, null), PrimitiveAssociationSemantics.getBlobAsString(rc, "comment"), AssociationSemantics.getToMany(rc, "permittedGroup"), AssociationSemantics.getToMany(rc, "permittedUser"), (Long) PrimitiveAssociationSemantics.get(rc, "recentExecution", null)));
    }
  }

  protected Iterable<SuggestItem> prepareSuggestItems(final String command, final int caret) {
    // Only the text before the caret is matched, lowercased so the prefix test is
    // case-insensitive. For example, input "Fix" with caret 2 gives "fi", which matches a cached
    // option "fixed".
    final String commandToCaret = StringUtils.substring(command, 0, caret).toLowerCase();
    List<SuggestItem> res = ListSequence.fromList(new LinkedList<SuggestItem>());
    ListSequence.fromList(res).addSequence(ListSequence.fromList(commands).where(new IWhereFilter<CachedRecentCommand>() {
      public boolean accept(CachedRecentCommand it) {
        return it.getOption().toLowerCase().startsWith(commandToCaret);
      }
    }).select(new ISelector<CachedRecentCommand, CachedRecentCommand>() {
      public CachedRecentCommand select(CachedRecentCommand it) {
        // The setters below act on a new object made from the cached entry, not on the list entry
        // itself.
        CachedRecentCommand cachedCommand = new CachedRecentCommand(it);
        // The completion replaces the input through its full length, while matching stops at the
        // caret. For example, input "fixed in" with caret 3 gives matching end 3 and completion
        // end 8.
        cachedCommand.setCompletionEnd(command.length());
        cachedCommand.setMatchingEnd(caret);
        cachedCommand.setSuffix(" ");
        cachedCommand.setGroup(SEPARATOR.getDescription());
        return cachedCommand;
      }
    }));
    // The separator is added only when something matched, so no match yields an empty list.
    if (ListSequence.fromList(res).isNotEmpty()) {
      ListSequence.fromList(res).insertElement(0, SEPARATOR);
    }
    return res;
  }

  public CachedRecentCommand getLastCommand() {
    // Returns null when the user has no recent commands; otherwise the first entry in query order.
    return (ListSequence.fromList(commands).isEmpty() ? null : ListSequence.fromList(commands).first());
  }

  public void commandExecuted(final Entity user, String command, String comment, Iterable<Entity> groups, Iterable<Entity> users) {
    // A null, empty or whitespace-only command is ignored: nothing is stored and the cache is
    // unchanged.
    command = (command == null ? null : command.trim());
    if (command == null || command.length() == 0) {
      return;
    }
    // persist RecentCommand 
    RecentCommandImpl.commandExecuted(user, command, comment, groups, users);
    // refresh cached state 
    Lock writeLock = readWriteLock.writeLock();
    try {
      writeLock.lock();
      // Clearing first is required because init only appends.
      commands.clear();
      init(user);
    } finally {
      writeLock.unlock();
    }
  }

  public static RecentCommandsCache get(final Entity user) {
    // Outside request processing there is no session to hold the cache, so callers get null.
    if (!(BaseApplication.isInsideRequestProcessing())) {
      return null;
    }
    // The cache is built from the user passed on the first call in a session. Later calls return
    // that stored instance whatever user they pass.
    if (BaseApplication.<RecentCommandsCache>getSessionField("recentCommandsCache", true) == null) {
      synchronized (BaseApplication.getRequest().getSession()) {
        BaseApplication.setSessionField("recentCommandsCache", new RecentCommandsCache(user), true);
      }
    }
    return BaseApplication.<RecentCommandsCache>getSessionField("recentCommandsCache", true);
  }

  @Deprecated
  public static RecentCommandsCache getForTesting(final Entity user) {
    // The user is a temporary server principal only while the cache loads. The finally block
    // unsets it even if loading throws, and the result is not stored in any session.
    try {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(user);
      return new RecentCommandsCache(user);
    } finally {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
    }
  }
}

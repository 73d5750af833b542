/*
 * Turns a dash-separated string of encoded issue ids into Issue entities and runs a command on an
 * issue, optionally as another user. toIssues splits the string through toLongs, which decodes
 * each part with stringToLong and decodeChar and adds it to the previous id. Each decoded id is
 * then paired with the Issue entity type id in toIssue and loaded from the current thread's
 * session. applyCommandRunAs swaps the server principal around the command service call and
 * restores it afterwards.
 */
package jetbrains.youtrack.commands.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.rest.RestUtil;
import jetbrains.charisma.smartadmin.rest.ResponseUtil;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.PersistentEntityId;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.commands.CommandService;
import jetbrains.youtrack.core.security.Permission;

public class CommandRestUtil {
  private CommandRestUtil() {
  }

  public static Iterable<Entity> toIssues(String issueIds) {
    // A null or empty string yields an empty Issue query rather than an empty list.
    if (issueIds != null && issueIds.length() != 0) {
      final int issueTypeId = ((PersistentEntityStoreImpl) ServiceLocator.getBean("persistentEntityStore")).getEntityTypeId("Issue", false);
      // toListSequence decodes the ids in a single pass, which the running total kept in toLongs
      // depends on.
      return Sequence.fromIterable(toLongs(issueIds)).select(new ISelector<Long, Entity>() {
        public Entity select(Long it) {
          return CommandRestUtil.toIssue(issueTypeId, it);
        }
      }).toListSequence();
    } else {
      return QueryOperations.<jetbrains.exodus.entitystore.Entity>empty("Issue");
    }
  }

  public static void applyCommandRunAs(Entity issue, String runAs, String command, String comment, String group, boolean disableNotifications) {
    // A non-empty runAs requires ADMIN_UPDATE_APP on the issue's project and an existing user.
    // Otherwise the command runs as the current user.
    if (runAs != null && runAs.length() > 0) {
      if (!((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.ADMIN_UPDATE_APP, AssociationSemantics.getToOne(issue, "project"), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
        throw new ForbiddenException(RestUtil.createSecurityErrorMessage(Permission.ADMIN_UPDATE_APP));
      }
      Entity asUser = UserImpl.findUser(runAs);
      ResponseUtil.assertExist("No such user", asUser, "User", true);
      // The finally block unsets the temporary principal even when the command throws, so later
      // work on this thread does not run as the other user.
      try {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(asUser);
        ((CommandService) ServiceLocator.getBean("commandService")).execute(issue, command, comment, group, disableNotifications);
      } finally {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
      }
    } else {
      ((CommandService) ServiceLocator.getBean("commandService")).execute(issue, command, comment, group, disableNotifications);
    }

  }

  /**
   * Each part is a delta from the previous id, so "10-A" decodes to 64 and then 10 + 64 = 74. The
   * returned sequence is lazy and prev persists between elements, so it is meant to be read once.
   */
  public static Iterable<Long> toLongs(String issueIds) {
    final Wrappers._long prev = new Wrappers._long(0L);
    return Sequence.fromIterable(Sequence.fromArray(issueIds.split("-"))).select(new ISelector<String, Long>() {
      public Long select(String it) {
        return prev.value = CommandRestUtil.stringToLong(it, prev.value);
      }
    });
  }

  /*package*/static long stringToLong(String s, long prev) {
    // Digits are read from the right with weights 1, 64, 4096 and so on, so "10" gives 0*1 + 1*64
    // = 64, and prev is added at the end.
    long res = 0;
    int pow = 1;
    for (int i = s.length() - 1; i >= 0; i--) {
      res += decodeChar(s.charAt(i)) * pow;
      pow *= 64;
    }
    return res + prev;
  }

  /*package*/static int decodeChar(char c) {
    // Maps '0'-'9' to 0-9, 'A'-'Z' to 10-35 and 'a'-'z' to 36-61, so 'b' gives 1 + 10 + 26 = 37.
    // The checks rely on their order, since each one assumes the earlier ones failed.
    if (c <= '9') {
      return c - '0';
    }
    if (c <= 'Z') {
      return c - 'A' + 10;
    }
    return c - 'a' + 10 + 26;
  }

  /*package*/static Entity toIssue(int issueTypeId, long issueId) {
    // The entity id combines the Issue type id with the decoded local id. The entity is read from
    // the current thread's session and cast to Issue.
    EntityId id = new PersistentEntityId(issueTypeId, issueId);
    return DnqUtils.cast(((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).getThreadSession().getEntity(id), "Issue");
  }
}

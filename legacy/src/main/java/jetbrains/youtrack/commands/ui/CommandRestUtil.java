/*
 * Turns a dash-separated string of encoded issue ids into Issue entities. toIssues looks up the
 * Issue type id once, decodes the string through toLongs, and resolves each number with toIssue.
 * toLongs keeps a running total, so each piece is an offset from the previous id.
 */
package jetbrains.youtrack.commands.ui;

import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.PersistentEntityId;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

class CommandRestUtil {
  private CommandRestUtil() {
  }

  public static Iterable<Entity> toIssues(String issueIds) {
    // A null or empty string yields an empty Issue query and never reaches split.
    if (issueIds == null || issueIds.length() == 0) {
      return QueryOperations.empty("Issue");
    }
    final int issueTypeId = ((PersistentEntityStoreImpl) ServiceLocator.getBean("persistentEntityStore")).getEntityTypeId("Issue", false);
    // toListSequence collects the looked-up issues into a list, in the order of the encoded
    // pieces.
    return Sequence.fromIterable(CommandRestUtil.toLongs(issueIds)).select(new ISelector<Long, Entity>() {
      public Entity select(Long it) {
        return toIssue(issueTypeId, it);
      }
    }).toListSequence();
  }

  public static Iterable<Long> toLongs(String issueIds) {
    // prev carries the last decoded id from one piece to the next. For example, "a-1" gives 36,
    // then 1 + 36 = 37.
    final Wrappers._long prev = new Wrappers._long(0);
    return Sequence.fromIterable(Sequence.fromArray(issueIds.split("-"))).select(new ISelector<String, Long>() {
      public Long select(String it) {
        return prev.value = stringToLong(it, prev.value);
      }
    });
  }

  // Decodes a base-64 digit string and adds it to the previous id (ids are delta-encoded)
  /* package */ static long stringToLong(String s, long prev) {
    // Digits are read from right to left while pow grows by 64. For example, "1A" gives 10·1 +
    // 1·64 = 74, and prev is then added.
    long res = 0;
    int pow = 1;
    for (int i = s.length() - 1; i >= 0; i--) {
      res += decodeChar(s.charAt(i)) * pow;
      pow *= 64;
    }
    return res + prev;
  }

  /* package */ static int decodeChar(char c) {
    // The character ranges map '0'-'9' to 0-9, 'A'-'Z' to 10-35 and 'a'-'z' to 36-61.
    if (c <= '9') {
      return c - '0';
    } else if (c <= 'Z') {
      return (c - 'A') + 10;
    } else {
      return (c - 'a') + 36;
    }
  }

  /* package */ static Entity toIssue(int issueTypeId, long issueId) {
    // The issue type id and the decoded number form a persistent id. It is looked up in the
    // current thread's session and the result is cast to "Issue".
    EntityId id = new PersistentEntityId(issueTypeId, issueId);
    return DnqUtils.cast(((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).getThreadSession().getEntity(id), "Issue");
  }
}

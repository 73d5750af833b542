// Stand-in for the older entity utilities (jetbrains.teamsys.dnq.runtime.util).
package jetbrains.teamsys.dnq.runtime.util;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;

public class DnqUtils {
  /** The object that holds the older API's functions of an entity type. */
  public static Object getPersistentClassInstance(Entity entity, String entityType) {
    switch (entityType) {
      case "Issue": return IssueImpl.INSTANCE;
      case "User": return UserImpl.INSTANCE;
      default: throw new IllegalArgumentException("No functions for " + entityType);
    }
  }

  public static Entity cast(Entity entity, String entityType) {
    if (!entity.getType().equals(entityType)) {
      throw new ClassCastException(entity + " is not of type " + entityType);
    }
    return entity;
  }
}

// Stand-in for the host's existence check of the older REST API (jetbrains.charisma.smartadmin.rest).
package jetbrains.charisma.smartadmin.rest;

import javax.ws.rs.NotFoundException;
import jetbrains.exodus.entitystore.Entity;

public class ResponseUtil {
  public static void assertExist(String message, Entity entity, String entityType, boolean notFound) {
    if (entity == null) {
      throw new NotFoundException(message);
    }
  }
}

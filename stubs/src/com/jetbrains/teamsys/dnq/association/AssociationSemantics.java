// Stand-in for the older entity access API (com.jetbrains.teamsys.dnq.association): links by name.
package com.jetbrains.teamsys.dnq.association;

import jetbrains.exodus.entitystore.Entity;

public class AssociationSemantics {
  public static Entity getToOne(Entity entity, String link) {
    return entity == null ? null : entity.getLink(link);
  }

  public static Iterable<Entity> getToMany(Entity entity, String link) {
    return entity.getLinks(link);
  }
}

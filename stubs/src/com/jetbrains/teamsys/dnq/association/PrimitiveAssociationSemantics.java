// Stand-in for the older entity access API (com.jetbrains.teamsys.dnq.association): properties by
// name, and the bounds of number ranges.
package com.jetbrains.teamsys.dnq.association;

import jetbrains.exodus.entitystore.Entity;

public class PrimitiveAssociationSemantics {
  @SuppressWarnings("unchecked")
  public static <T> T get(Entity entity, String property, Class<T> type, T otherwise) {
    Object value = entity.getProperty(property);
    return value == null ? otherwise : (T) value;
  }

  public static String getBlobAsString(Entity entity, String property) {
    return (String) entity.getProperty(property);
  }

  public static Long positiveInfinity(Class<Long> type) {
    return Long.MAX_VALUE;
  }

  public static Long negativeInfinity(Class<Long> type) {
    return Long.MIN_VALUE;
  }

  public static Long previousLess(long value, Class<Long> type) {
    return value - 1;
  }
}

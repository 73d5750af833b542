// Stand-in for the older entity comparison (com.jetbrains.teamsys.dnq.database).
package com.jetbrains.teamsys.dnq.database;

import java.util.Objects;

public class EntityOperations {
  public static boolean equals(Object left, Object right) {
    return Objects.equals(left, right);
  }
}

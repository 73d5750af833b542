// Stand-in for the older collection API (jetbrains.mps.internal.collections.runtime).
package jetbrains.mps.internal.collections.runtime;

import java.util.List;

public class ListSequence {
  public static <T> IListSequence<T> fromList(List<T> list) {
    return (IListSequence<T>) Sequence.<T>fromIterable(list).toListSequence();
  }
}

// Stand-in for the older query API (jetbrains.teamsys.dnq.runtime.queries) over the in-memory store.
package jetbrains.teamsys.dnq.runtime.queries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.InMemoryEntityStore;
import jetbrains.exodus.query.NodeBase;

/**
 * Queries and set operations here run at once over in-memory lists and sets, while the library's
 * build lazy iterables over the store.
 */
public class QueryOperations {
  public static <T> Iterable<T> singleton(T element) {
    return Collections.singletonList(element);
  }

  public static long getSize(Iterable<?> iterable) {
    long size = 0;
    for (Object ignored : iterable) size++;
    return size;
  }

  public static boolean contains(Iterable<?> iterable, Object element) {
    for (Object item : iterable) {
      if (item.equals(element)) return true;
    }
    return false;
  }

  public static <T> T getFirst(Iterable<T> iterable) {
    for (T item : iterable) return item;
    return null;
  }

  public static boolean isEmpty(Iterable<?> iterable) {
    return !iterable.iterator().hasNext();
  }

  public static <T> Iterable<T> concat(Iterable<? extends T> left, Iterable<? extends T> right) {
    List<T> result = new ArrayList<>();
    left.forEach(result::add);
    right.forEach(result::add);
    return result;
  }

  public static Iterable<Entity> union(Iterable<Entity> left, Iterable<Entity> right) {
    Set<Entity> result = new LinkedHashSet<>();
    left.forEach(result::add);
    right.forEach(result::add);
    return result;
  }

  public static Iterable<Entity> intersect(Iterable<Entity> left, Iterable<Entity> right) {
    Set<Entity> kept = new LinkedHashSet<>();
    right.forEach(kept::add);
    List<Entity> result = new ArrayList<>();
    for (Entity entity : left) {
      if (kept.contains(entity)) result.add(entity);
    }
    return result;
  }

  public static Iterable<Entity> queryGetAll(String entityType) {
    return InMemoryEntityStore.INSTANCE.getAll(entityType);
  }

  public static Iterable<Entity> empty(String entityType) {
    return Collections.emptyList();
  }

  /** The entities of the source (all of that type without one) that the node keeps, in its order. */
  public static Iterable<Entity> query(Iterable<Entity> source, String entityType, NodeBase node) {
    return node.apply(source == null ? queryGetAll(entityType) : source);
  }
}

// Stand-in for the older collection API (jetbrains.mps.internal.collections.runtime): sequences
// with where, select and concat, evaluated at once into lists.
package jetbrains.mps.internal.collections.runtime;

import java.util.ArrayList;

/**
 * Unlike the library's Sequence, this is a mutable ArrayList, and toListSequence returns this very
 * object.
 */
public class Sequence<T> extends ArrayList<T> implements IListSequence<T> {
  public static <T> ISequence<T> fromIterable(Iterable<? extends T> iterable) {
    Sequence<T> result = new Sequence<>();
    iterable.forEach(result::add);
    return result;
  }

  @Override
  public ISequence<T> where(IWhereFilter<? super T> filter) {
    Sequence<T> result = new Sequence<>();
    for (T item : this) {
      if (filter.accept(item)) result.add(item);
    }
    return result;
  }

  @Override
  public <R> ISequence<R> select(ISelector<? super T, ? extends R> selector) {
    Sequence<R> result = new Sequence<>();
    for (T item : this) result.add(selector.select(item));
    return result;
  }

  @Override
  public ISequence<T> concat(ISequence<? extends T> other) {
    Sequence<T> result = new Sequence<>();
    result.addAll(this);
    other.forEach(result::add);
    return result;
  }

  @Override
  public IListSequence<T> toListSequence() {
    return this;
  }
}

// Stand-in for the older collection API (jetbrains.mps.internal.collections.runtime).
package jetbrains.mps.internal.collections.runtime;

/**
 * The library's interface declares many more operations than these four.
 */
public interface ISequence<T> extends Iterable<T> {
  ISequence<T> where(IWhereFilter<? super T> filter);
  <R> ISequence<R> select(ISelector<? super T, ? extends R> selector);
  ISequence<T> concat(ISequence<? extends T> other);
  IListSequence<T> toListSequence();
}

// Stand-in for the older collection API (jetbrains.mps.internal.collections.runtime).
package jetbrains.mps.internal.collections.runtime;

public interface ISelector<T, R> {
  R select(T item);
}

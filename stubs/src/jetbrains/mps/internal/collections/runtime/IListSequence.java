// Stand-in for the older collection API (jetbrains.mps.internal.collections.runtime).
package jetbrains.mps.internal.collections.runtime;

import java.util.List;

public interface IListSequence<T> extends ISequence<T>, List<T> {
}

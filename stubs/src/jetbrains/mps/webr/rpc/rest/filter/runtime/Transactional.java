// Stand-in for the older REST layer's transaction marker (jetbrains.mps.webr.rpc.rest.filter.runtime);
// the example host flushes the store after every request.
package jetbrains.mps.webr.rpc.rest.filter.runtime;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Transactional {
}

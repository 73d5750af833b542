// Stand-in for the older REST layer's parameter conversion (jetbrains.mps.webr.rpc.rest.runtime):
// names how a path parameter becomes an entity; the example host reads "issueById".
package jetbrains.mps.webr.rpc.rest.runtime;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Transformer {
  String value();
}

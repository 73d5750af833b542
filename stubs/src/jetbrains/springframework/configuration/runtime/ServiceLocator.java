// Stand-in for the host's bean lookup of the older Java API (jetbrains.springframework.configuration.runtime),
// over the same Spring context.
package jetbrains.springframework.configuration.runtime;

public class ServiceLocator {
  public static Object getBean(String name) {
    return jetbrains.youtrack.spring.runtime.ServiceLocator.getBean(name);
  }
}

// Stand-in for the host's localized logic error of the older API (jetbrains.mps.webr.runtime.templateComponent).
package jetbrains.mps.webr.runtime.templateComponent;

public class LocalizedLogicException extends RuntimeException {
  public LocalizedLogicException(String localizedMessage) {
    super(localizedMessage);
  }
}

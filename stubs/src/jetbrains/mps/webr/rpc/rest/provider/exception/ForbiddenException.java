// Stand-in for the older REST layer's 403 error (jetbrains.mps.webr.rpc.rest.provider.exception).
package jetbrains.mps.webr.rpc.rest.provider.exception;

public class ForbiddenException extends javax.ws.rs.ForbiddenException {
  public ForbiddenException(String message) {
    super(message);
  }
}

// Stand-in for the older REST layer's 400 error (jetbrains.mps.webr.rpc.rest.provider.exception).
package jetbrains.mps.webr.rpc.rest.provider.exception;

public class BadRequestException extends javax.ws.rs.BadRequestException {
  public BadRequestException(String message) {
    super(message);
  }
}

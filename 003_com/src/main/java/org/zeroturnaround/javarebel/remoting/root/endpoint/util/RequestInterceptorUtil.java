/*
 * Helpers that decide whether an incoming request counts as a remoting request and log that
 * decision. They also report whether the shared static runningRemotingRequestCount object gives a
 * count above zero.
 */
package org.zeroturnaround.javarebel.remoting.root.endpoint.util;

import com.talnolio.javarebel.rj;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class RequestInterceptorUtil {
  private static final Logger log = LoggerFactory.getInstance().productPrefix("Remoting");

  public static final rj runningRemotingRequestCount = new rj();

  /**
   * Used when the request or response objects are not servlet types; it only logs their runtime
   * classes, and the caller lets the request proceed.
   */
  public static void logInvalidRequestResponseObjectTypes(Object request, Object response) {
    String message = "Non-servlet request with: " + request.getClass() + " and " + response.getClass() + ", Ignoring it and allowing it to proceed";
    log.log(message);
  }

  public static boolean checkAndLogIsRemotingRequest(String method, String soapActionHeader, String softBodyRemotingRequestTokenHeader, String xamplerNonPostRequestServerHeader, String requestUri) {
    // Because && binds tighter than ||, a SOAPAction header only counts for POST, but either of
    // the other two headers marks any method as remoting; for example, a GET carrying the token
    // header returns true.
    if (("POST".equals(method) && soapActionHeader != null || softBodyRemotingRequestTokenHeader != null || xamplerNonPostRequestServerHeader != null)) {
      String message = "Received remoting request: " + requestUri;
      log.log(message);
      return true;
    } else {
      String message = "normal " + method + " request: '" + requestUri + "'. Ignoring it and allowing it to proceed";
      log.log(message);
      return false;
    }
  }

  public static boolean isRemotingRequestExecuting() {
    return runningRemotingRequestCount.a() > 0;
  }

}

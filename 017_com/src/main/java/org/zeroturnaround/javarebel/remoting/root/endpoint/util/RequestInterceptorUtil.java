/*
 * Static helpers that log and classify incoming requests for remoting. A shared static object's
 * a() result decides whether a remoting request is reported as executing.
 */
package org.zeroturnaround.javarebel.remoting.root.endpoint.util;

import com.talnolio.javarebel.uR;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class RequestInterceptorUtil {
  
  private static final Logger log = LoggerFactory.getInstance().productPrefix("Remoting");

  public static final uR runningRemotingRequestCount = new uR();
  
  public static void logInvalidRequestResponseObjectTypes( Object request, Object response ) {
    log.log( "Non-servlet request with: " + request.getClass() + " and " + response.getClass()
        + ", Ignoring it and allowing it to proceed" );
  }

  public static boolean checkAndLogIsRemotingRequest( String method, String contentType, String remotingServiceHeader, String remotingClassName, String requestURI ) {
    // Because && binds tighter than ||, this reads as: (POST with any content type) or the service
    // header is present or the class name is present. For example, a GET carrying only the service
    // header still counts as remoting.
    if ("POST".equals( method ) && contentType != null || remotingServiceHeader != null || remotingClassName != null) {
      log.log("Received remoting request: " + requestURI);
      return true;
    }
    log.log("normal " + method + " request: '" + requestURI
                 + "'. Ignoring it and allowing it to proceed");
    return false;
  }

  public static boolean isRemotingRequestExecuting() {
    // True only when a() on the shared object returns a positive value.
    return runningRemotingRequestCount.a() > 0;
  }
}

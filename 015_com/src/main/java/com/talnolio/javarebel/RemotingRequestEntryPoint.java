/*
 * Runs one remoting request. Any RemotingException thrown while building or running the handler
 * becomes error headers carrying the error code, message and server version. Both paths return
 * true; other throwables propagate.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.remoting.RemotingRequestFacade;
import org.zeroturnaround.javarebel.remoting.RemotingResponseFacade;

public class RemotingRequestEntryPoint {

  private static final Logger log = LoggerFactory.getInstance().productPrefix("Remoting");

  public static boolean handle(RemotingRequestFacade request, RemotingResponseFacade response) {
    try {
      new RemotingRequestHandler2(request, response).handle();
      return true;
    } catch (RemotingException e) {
      log.echo("Error: " + e.getMessage());
      log.error(e);
      response.setHeader("x-rebel-response", e.getErrorCode());
      response.setHeader("x-rebel-responseMessage", e.getMessage());
      response.setHeader("x-rebel-version", RebelSettings.getSpecificationVersion2());
      return true;
    }
  }
}

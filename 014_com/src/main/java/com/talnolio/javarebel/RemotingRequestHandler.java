/*
 * Runs one remoting request through RemotingHandler2 and returns true whenever it returns. A
 * RemotingException is logged and turned into x-rebel-response and x-rebel-responseMessage headers
 * carrying its error code and message. Other exceptions propagate to the caller.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.remoting.RemotingRequestFacade;
import org.zeroturnaround.javarebel.remoting.RemotingResponseFacade;

public class RemotingRequestHandler {
  private static final Logger logger = LoggerFactory.getInstance().productPrefix("Remoting");

  /**
   * @return true if request is handled
   */
  public static boolean handle(RebelServletContext servletContext, RemotingRequestFacade request, RemotingResponseFacade response) {
    try {
      RemotingHandler2 handler2 = new RemotingHandler2(request, response, servletContext);
      handler2.handleRequest();
      return true;
    } catch (RemotingException e) {
      logger.echo("Error: " + e.getMessage());
      logger.error(e);
      response.setHeader("x-rebel-response", e.getErrorCode());
      response.setHeader("x-rebel-responseMessage", e.getMessage());
      return true;
    }
  }
}

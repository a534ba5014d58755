/*
 * Entry point for a remoting request: builds a RemotingContext2 for the request, response and
 * servlet context and processes it. A RemotingException is logged and reported to the client
 * through two response headers.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.remoting.RemotingRequestFacade;
import org.zeroturnaround.javarebel.remoting.RemotingResponseFacade;

public class RemotingRequestDispatcher {
  private static final Logger log = LoggerFactory.getInstance().productPrefix("Remoting");

  public static boolean handleRequest(
      RebelServletContext servletContext,
      RemotingRequestFacade request,
      RemotingResponseFacade response) {
    try {
      new RemotingContext2(request, response, servletContext).process();
      // Both paths return true; exceptions other than RemotingException propagate to the caller.
      return true;
    } catch (RemotingException ex) {
      log.echo("Error: " + ex.getMessage());
      log.error(ex);
      // The exception's response code and message go into headers so the client can read the
      // failure without a body.
      response.setHeader("x-rebel-response", ex.getResponseCode());
      response.setHeader("x-rebel-responseMessage", ex.getMessage());
      return true;
    }
  }
}

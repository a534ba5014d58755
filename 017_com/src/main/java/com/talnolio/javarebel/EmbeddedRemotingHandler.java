/*
 * Answers each request that reaches the embedded server. It first offers the request to the
 * remoting listener, and only if the listener declines does it reply with a fixed 200 HTML text
 * and mark the request handled.
 */
package com.talnolio.javarebel;

import java.io.IOException;

final class EmbeddedRemotingHandler extends AbstractRequestHandler {

  private final RemotingRequestListener listener = new RemotingRequestListener();

  public void handle(String target, ServerHttpRequest request, ServerHttpResponse response, int dispatch) throws IOException, ServerHandlingException {
    if (!tryRawRequest(request, response)) {
      response.setContentType("text/html;charset=utf-8");
      response.setStatus(200);
      ((BaseServerRequest)request).setHandled(true);
      response.getWriter().println("Embedded remoting.");
    }
  }

  private boolean tryRawRequest(ServerHttpRequest request, ServerHttpResponse response) {
    return listener.rawRequest(RemotingBootstrap.getServletContext(), request, response);
  }
}

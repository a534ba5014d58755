package com.talnolio.javarebel;

import java.io.IOException;

final class RemotingServlet extends AbstractRequestHandler {

  private final RemotingRequestListener requestListener = new RemotingRequestListener();

  @Override
  public void handleRequest(String s, HttpRequest request, HttpResponse response, int i) throws IOException, RequestHandlingException {
    // call request listener first to see if this is a valid request,
    // if not, display home message
    if (!tryRemotingRequest(request, response)) {
      // Every request the listener declines gets a plain 200 page and is marked handled. This
      // covers any non-POST request and any request without an x-rebel-id header.
      response.setContentType("text/html;charset=utf-8");
      response.setStatus(200);
      ((ServerRequest) request).setHandled(true);
      response.getWriter().println("Embedded remoting.");
    }
  }

  private boolean tryRemotingRequest(HttpRequest request, HttpResponse response) {
    return requestListener.rawRequest(EmbeddedRemoting.servletContext, request, response);
  }

}

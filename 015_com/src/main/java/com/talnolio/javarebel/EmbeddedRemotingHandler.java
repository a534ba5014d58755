package com.talnolio.javarebel;

import java.io.IOException;

class EmbeddedRemotingHandler extends com.talnolio.jrebel.bundled.org.eclipse.jetty.server.handler.a {

    private final RemotingRequestListener listener = new RemotingRequestListener();

    @Override
    public void a(String target, com.talnolio.jrebel.bundled.org.eclipse.jetty.server.fy baseRequest, HttpRequest request, HttpResponse response) throws IOException, RequestHandlingException {
        // Requests the listener does not claim get a plain 200 text page. The remoting endpoint
        // therefore answers any probe.
        if (!handleRaw(request, response)) {
            response.setContentType("text/html;charset=utf-8");
            response.setStatus(200);
            baseRequest.b(true);
            response.getWriter().println("Embedded remoting.");
        }
    }

    /**
     * The null context is passed because the embedded server serves no web application.
     */
    private boolean handleRaw(HttpRequest request, HttpResponse response) {
        return listener.rawRequest(EmbeddedRemoting.servletContext, request, response);
    }
}

package com.talnolio.javarebel;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.talnolio.jrebel.bundled.org.eclipse.jetty.server.Request;
import com.talnolio.jrebel.bundled.org.eclipse.jetty.server.handler.AbstractHandler;

class EmbeddedRemotingHandler extends AbstractHandler {

    private final RemotingRequestListener listener = new RemotingRequestListener();

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // Requests the listener does not claim get a plain 200 text page. The remoting endpoint
        // therefore answers any probe. Either way the request is handled here.
        if (!handleRaw(request, response)) {
            response.setContentType("text/html;charset=utf-8");
            response.setStatus(HttpServletResponse.SC_OK);
            response.getWriter().println("Embedded remoting.");
        }
        baseRequest.setHandled(true);
    }

    /**
     * The null context is passed because the embedded server serves no web application.
     */
    private boolean handleRaw(HttpServletRequest request, HttpServletResponse response) {
        return listener.rawRequest(EmbeddedRemoting.servletContext, request, response);
    }
}

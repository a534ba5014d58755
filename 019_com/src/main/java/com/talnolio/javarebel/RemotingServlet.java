/*
 * Handler for the embedded server: each request goes to RemotingRequestListener with the embedded
 * servlet context, and when the listener does not take it, the reply is a 200 HTML page reading
 * "Embedded remoting."
 */
package com.talnolio.javarebel;

import java.io.IOException;

final class RemotingServlet extends HttpHandlerBase {
	
	private final RemotingRequestListener handler = new RemotingRequestListener();

	@Override
	public void handle(String target, HttpRequest req, HttpResponse resp, int dispatch) throws IOException,
			ServletException {
		if (!handleRaw(req, resp)) {
			resp.setContentType("text/html;charset=utf-8");
            resp.setStatus(200);
            ((HttpRequestImpl) req).setHandled(true);
            resp.getWriter().println("Embedded remoting.");
		}
	}
	
	private boolean handleRaw(HttpRequest req, HttpResponse resp) {
		return handler.rawRequest(RemotingContext.embeddedContext, req, resp);
	}
}

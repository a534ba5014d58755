/*
 * Decides whether an incoming request is a remoting call. A POST carrying an x-rebel-id header is
 * wrapped in request and response facades and handed to the remoting integration, whose result is
 * returned. Every other request, non-HTTP objects and any exception give false, which lets the
 * request proceed.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.remoting.RemotingIntegrationFactory;

/**
 * This request listener handles remoting request.
 * 
 */
public class RemotingRequestListener implements RequestListener {

	private static final Logger log = LoggerFactory.getInstance().productPrefix("Remoting");

	public void beforeRequest() {
	}

	/**
	 * For example, a POST to /x with x-rebel-id set is dispatched to the remoting integration. A
	 * GET, or a POST without the header, returns false at once.
	 */
	public boolean rawRequest(Object ctx, Object request, Object response) {
		try {
			if (!(request instanceof HttpRequest) || !(response instanceof HttpResponse)) {
				// A null request or response throws NullPointerException in this message, which
				// the Throwable catch turns into false.
				log.echo("Non-servlet request with: " + request.getClass() + " and " + response.getClass() + ", Ignoring it and allowing it to proceed");
				return false;
			}
			HttpRequest servletRequest = (HttpRequest) request;
			HttpResponse servletResponse = (HttpResponse) response;
			// ctx must be a RebelServletContext, or the ClassCastException catch below returns
			// false.
			RebelServletContext context = (RebelServletContext) ctx;
			if (servletRequest.getMethod().equals("POST") && servletRequest.getHeader("x-rebel-id") != null) {				
					log.log("Received remoting request: " + servletRequest.getRequestUri());
					return RemotingIntegrationFactory.getInstance().handle(context, new ServletRequestFacade(servletRequest), new ServletResponseFacade(servletResponse));
			} else {
				log.echo("normal " + servletRequest.getMethod() + " request: '" + servletRequest.getRequestUri() + "'. Ignoring it and allowing it to proceed");
				return false;
			}
		} catch (ClassCastException e) {
			log.echo("Error in class casting: " + e.getMessage());
			log.error(e);
			return false;
		} catch (Throwable e) {
			log.error(e);
			return false;
		}
	}

	public void requestFinally() {
	}

}

/*
 * Request hook that takes over remoting calls and lets all other requests through. rawRequest
 * returns true when it has answered the request and false to let it proceed. Only servlet-style
 * POST requests carrying an x-rebel-id header are passed to RemotingRequest.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RequestListener;

public class RemotingRequestListener implements RequestListener {
    private static final Logger log = LoggerFactory.getInstance().productPrefix("Remoting");

    public void beforeRequest() {
    }

    public boolean rawRequest(Object context, Object request, Object response) {
        try {
            if(!(request instanceof HttpRequest) || !(response instanceof HttpResponse)) {
                log.echo("Non-servlet request with: " + request.getClass() + " and " + response.getClass() + ", Ignoring it and allowing it to proceed");
                return false;
            }

            HttpRequest servletRequest = (HttpRequest) request;
            HttpResponse servletResponse = (HttpResponse) response;
            RebelServletContext servletContext = (RebelServletContext) context;

            boolean handled;
            try {
                // A GET, or a POST without x-rebel-id, is treated as ordinary application traffic.
                if(!servletRequest.getMethod().equals("POST") || servletRequest.getHeader("x-rebel-id") == null) {
                    log.echo("normal " + servletRequest.getMethod() + " request: \'" + servletRequest.getRequestUri() + "\'. Ignoring it and allowing it to proceed");
                    return false;
                }

                log.log("Received remoting request: " + servletRequest.getRequestUri());
                (new RemotingRequest(servletRequest, servletResponse, servletContext)).handleRequest();
                handled = true;
            } catch (RemotingException e) {
                log.echo("Error: " + e.getMessage());
                log.error(e);
                servletResponse.setHeader("x-rebel-response", e.getErrorCode());
                servletResponse.setHeader("x-rebel-responseMessage", e.getMessage());
                return true;
            }

            return handled;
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

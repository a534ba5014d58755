/*
 * Decides which servlet requests are remoting calls and hands them, wrapped in the request and
 * response adapters, to the remoting integration. Returning false lets a request proceed as a
 * normal request; for remoting calls, the integration's result is returned as is.
 */
package com.talnolio.javarebel;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.remoting.RemotingIntegrationFactory;

class RemotingRequestListener implements RequestListener {

    private static final Logger log = LoggerFactory.getInstance().productPrefix("Remoting");

    @Override
    public void beforeRequest() {
    }

    @Override
    public boolean rawRequest(Object otx, Object oreq, Object oresp) {
        try {
            // Non-servlet objects are passed over. A null argument fails in the log call and ends
            // in the catch below, which also returns false.
            if (!(oreq instanceof HttpServletRequest) || !(oresp instanceof HttpServletResponse)) {
                log.log("Non-servlet request with: " + oreq.getClass() + " and " + oresp.getClass() + ", Ignoring it and allowing it to proceed");
                return false;
            }
            HttpServletRequest request = (HttpServletRequest) oreq;
            HttpServletResponse response = (HttpServletResponse) oresp;
            // Only a POST carrying at least one of x-rebel-id, x-rebel-stats or x-rebel-info
            // counts. A GET with those headers, or a POST without any of them, returns false.
            if (!request.getMethod().equals("POST") || (request.getHeader("x-rebel-id") == null && request.getHeader("x-rebel-stats") == null && request.getHeader("x-rebel-info") == null)) {
                log.log("normal " + request.getMethod() + " request: '" + request.getRequestURI() + "'. Ignoring it and allowing it to proceed");
                return false;
            }
            log.log("Received remoting request: " + request.getRequestURI());
            return RemotingIntegrationFactory.getInstance().handle(new RemotingRequestAdapter(request), new RemotingResponseAdapter(response));
        } catch (Throwable th) {
            log.error(th);
            return false;
        }
    }

    @Override
    public void requestFinally() {
    }

    @Override
    public int priority() {
        // Ten below Integer.MAX_VALUE.
        return 2147483637;
    }
}

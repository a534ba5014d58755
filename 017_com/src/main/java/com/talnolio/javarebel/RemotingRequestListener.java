/*
 * Picks remoting traffic out of incoming server requests. Only a POST carrying an x-rebel-id
 * header is wrapped in facade adapters and passed to the remoting integration, whose result is
 * returned. Everything else, including other request types and any thrown error, is logged and
 * yields false, leaving the request to normal handling. The before and after hooks do nothing.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.remoting.RemotingIntegrationFactory;

public class RemotingRequestListener implements RequestListener {

  private static final Logger logger = LoggerFactory.getInstance().productPrefix("Remoting");

    /**
     * context must be a RebelServletContext; otherwise the ClassCastException is caught and
     * logged, and false is returned.
     */
    public boolean rawRequest(Object context, Object requestObj, Object responseObj) {
      try {
        if (requestObj instanceof ServerHttpRequest && responseObj instanceof ServerHttpResponse) {
          ServerHttpRequest request = (ServerHttpRequest) requestObj;
          ServerHttpResponse response = (ServerHttpResponse) responseObj;
          RebelServletContext servletContext = (RebelServletContext) context;

          // For example, a GET with x-rebel-id, or a POST without it, is echoed as a normal
          // request and returns false.
          if (request.getMethod().equals("POST") && request.getHeader("x-rebel-id") != null) {
            logger.log("Received remoting request: "+request.getRequestUri());
            return RemotingIntegrationFactory.getInstance().handle(servletContext, new RequestFacadeAdapter(request), new ResponseFacadeAdapter(response));
          } else {
            logger.echo("normal "+request.getMethod()+" request: '"+request.getRequestUri()+"'. Ignoring it and allowing it to proceed");
          }
        } else {
          logger.echo("Non-servlet request with: "+requestObj.getClass()+" and "+responseObj.getClass()+", Ignoring it and allowing it to proceed");
        }
      } catch (ClassCastException cce) {
          logger.echo("Error in class casting: "+ cce.getMessage());
          logger.error(cce);
      } catch (Throwable t) {
          logger.error(t);
      }
      return false;
    }

    public void beforeRequest() { }

    public void requestFinally() { }
}

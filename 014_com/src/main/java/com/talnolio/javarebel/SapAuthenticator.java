/*
 * Optional authorization step, currently used when a transaction begins. When the system property
 * rebel.remoting.sapAuthenticator is "true", the request's Authorization header is forwarded to
 * the URL supplied by RemotingIntegrationFactory. A 2xx status lets the request through, a 4xx or
 * any other status raises a RemotingException, and a missing header produces a response asking for
 * credentials. authenticate returns null to mean "proceed".
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.security.AccessController;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.remoting.RemotingIntegrationFactory;

public class SapAuthenticator {

  private static final Logger logger = LoggerFactory.getInstance().productPrefix("Remoting");

  public RemotingResponse authenticate(RemotingHandler handler) throws RemotingException {
    // Boolean.valueOf is true only for "true" in any letter case, so an unset property (null)
    // disables the check.
    if(!this.isSapEnabled()) {
      return null;
    } else {
      String authorization = handler.store.getHeader("Authorization");
      // A header made only of whitespace, e.g. "   ", counts as missing.
      if(authorization != null && authorization.trim().length() != 0) {
        this.authorizeWithSap(authorization);
        return null;
      } else {
        return this.unauthorizedResponse();
      }
    }
  }

  private boolean isSapEnabled() {
    return Boolean.valueOf(getSystemProperty("rebel.remoting.sapAuthenticator")).booleanValue();
  }

  private static String getSystemProperty(String name) {
    return (String)AccessController.doPrivileged(new PropertyAction(name));
  }

  private void authorizeWithSap(String authorization) throws RemotingException {
    logger.echo("Authorizing with SAP");
    SimpleHttpClient3 client = new SimpleHttpClient3();
    HttpHost proxy = this.getProxy();
    if(proxy != null) {
      logger.log("Using proxy settings");
      client.getParams().setParameter("http.route.default-proxy", proxy);
    }

    HttpRequest req = new HttpRequest(RemotingIntegrationFactory.getInstance().getSapAuthURL());
    logger.log("URI: " + req.getURI());
    req.addHeader("Authorization", authorization);

    try {
      int status = client.execute(req).getResponse().getStatusCode();
      logger.log("Status code: " + status);
      // For example, 204 passes, 403 gives ERR_SAP_UNAUTHORIZED, and 302 or 500 give
      // ERR_SAP_CONNECTION.
      if(status >= 200 && status <= 299) {
        return;
      }

      if(status >= 400 && status <= 499) {
        throw new RemotingException("ERR_SAP_UNAUTHORIZED", "You don\'t have permissions to modify this application");
      }

      throw new RemotingException("ERR_SAP_CONNECTION", "Error authorizing with sap server. Got error #" + status);
    } catch (IOException e) {
      throw new RemotingException("ERR_SAP_CONNECTION", "Error connecting to sap server: " + e.getMessage());
    }
  }

  private HttpHost getProxy() {
    // The proxy is used only when both host and port are set; a non-numeric port throws
    // NumberFormatException.
    String host = System.getProperty("https.proxyHost");
    String port = System.getProperty("https.proxyPort");
    logger.log("Proxy settings: host=" + host + "; port=" + port);
    return host != null && port != null?new HttpHost(host, Integer.valueOf(port).intValue()):null;
  }

  private RemotingResponse unauthorizedResponse() {
    // The error code becomes the response status, and the WWW-Authenticate challenge goes out as a
    // header through handleRequest.
    RemotingResponse response = new RemotingResponse("ERR_SAP_AUTH_REQUIRED");
    response.putHeader("WWW-Authenticate", "Basic realm=\"Jrebel Remoting Access\"");
    return response;
  }
}

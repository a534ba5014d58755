/*
 * Follows a redirect only when the parent strategy sees one and the request method is one of five
 * listed methods, compared without regard to case.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.impl.DefaultRedirectStrategy;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpRequest;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpResponse;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.ProtocolException;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.protocol.HttpContext;

class RetryableMethodHandler extends DefaultRedirectStrategy {

  /**
   * OPTIONS, TRACE and any other method not listed here are never redirected.
   */
  private static final String[] retryableMethods = new String[] {"GET", "POST", "PUT", "DELETE", "HEAD"};

  @Override
  public boolean isRedirected(HttpRequest request, HttpResponse response, HttpContext context) throws ProtocolException {
    if (super.isRedirected(request, response, context)) {
      final String method = request.getMethod();
      for (String retryableMethod : retryableMethods) {
        if (retryableMethod.equalsIgnoreCase(method)) {
          return true;
        }
      }
    }
    return false;
  }

}

/*
 * Redirect policy for the License Server client that also follows redirects for POST and DELETE.
 * isRedirected accepts status 301, 302 and 307 for those methods, and getRedirect points the same
 * request at the new location instead of building a new one. Other methods and statuses fall back
 * to the base policy.
 */
package com.talnolio.javarebel;

final class RedirectHandler extends RedirectPolicy {

  @Override
  public boolean isRedirected(RequestMessage request, ResponseMessage response, RequestContext context) throws HttpProtocolException {
    if (isRedirectableMethod(request)) {
      switch (response.getStatusLine().getStatusCode()) {
        case 301:
        case 302:
        case 307:
          LicenseServerFactory.logger.trace("should redirect");
          return true;
      }
    }
    return super.isRedirected(request, response, context);
  }

  @Override
  public UriRequest getRedirect(RequestMessage request, ResponseMessage response, RequestContext context) throws HttpProtocolException {
    LicenseServerFactory.logger.trace("getRedirect. request class=" + request.getClass().getName());
    // POST and DELETE requests are re-sent to the new location
    if (isRedirectableMethod(request) && request instanceof MutableUriRequest) {
      MutableUriRequest httpRequest = (MutableUriRequest) request;
      // The request object is changed in place and returned, so the same method is resent to the
      // new location.
      httpRequest.setURI(getLocationURI(request, response, context));
      LicenseServerFactory.logger.trace("using new URI " + httpRequest.getURI().toString());
      return httpRequest;
    } else {
      return super.getRedirect(request, response, context);
    }
  }

  // true for POST and DELETE requests
  private boolean isRedirectableMethod(RequestMessage request) {
    String requestMethod = request.getRequestLine().getMethod();
    return "POST".equalsIgnoreCase(requestMethod) || "DELETE".equalsIgnoreCase(requestMethod);
  }
}

/*
 * Sends GET, POST and DELETE requests by passing the verb name and the request to one
 * HttpTransport fixed at construction. The static factories pick the transport. "native" uses
 * NativeTransport, "basic" uses a ProxyingTransport that resolves proxies from system properties,
 * and "none" uses a ProxyingTransport given a null resolver.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class HttpClient
{
  private final HttpTransport transport;
  
  public HttpClient(HttpTransport transport)
  {
    this.transport = transport;
  }
  
  public static HttpClient createBasic() {
    return new HttpClient(new ProxyingTransport(new SystemProxyResolver()));
  }
  
  public static HttpClient createNative() {
    return new HttpClient(new NativeTransport());
  }
  
  public static HttpClient createNone() {
    return new HttpClient(new ProxyingTransport(null));
  }
  
  public static HttpClient forStrategy(String proxyStrategy) {
    if ("native".equals(proxyStrategy))
      return createNative();
    if ("basic".equals(proxyStrategy))
      return createBasic();
    if ("none".equals(proxyStrategy)) {
      return createNone();
    }
    // Any other value, including null, ends here, since each equals call is made on the literal.
    throw new IllegalArgumentException("Unsupported proxy strategy '" + proxyStrategy + "'.");
  }
  
  public HttpTransport getTransport()
  {
    return this.transport;
  }
  
  /**
   * HttpRequest2.toUrl treats only "POST" differently, leaving the parameters off the URL for it.
   */
  public HttpResponse sendGet(HttpRequest2 request) throws IOException, GeneralSecurityException {
    return this.transport.execute("GET", request);
  }
  
  public HttpResponse sendPost(HttpRequest2 request) throws IOException, GeneralSecurityException {
    return this.transport.execute("POST", request);
  }
  
  public HttpResponse sendDelete(HttpRequest2 request) throws IOException, GeneralSecurityException {
    return this.transport.execute("DELETE", request);
  }
}

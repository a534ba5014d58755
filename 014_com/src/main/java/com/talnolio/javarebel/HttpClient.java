package com.talnolio.javarebel;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Utility class for common HTTP verbs.
 */
public class HttpClient {

  private final HttpTransport transport;

  public static final String NATIVE = "native";
  public static final String BASIC = "basic";
  public static final String NONE = "none";

  public HttpClient(HttpTransport transport) {
    this.transport = transport;
  }

  /**
   * @return a new client using the proxy given by the system properties.
   * @see #nativeClient()
   */
  public static HttpClient basicClient() {
    // DefaultProxySelector reads the http.proxy* system properties each time select is called, not
    // when the client is built.
    return new HttpClient(new BasicTransport(new DefaultProxySelector()));
  }

  /**
   * @return a new client using the native transport.
   */
  public static HttpClient nativeClient() {
    return new HttpClient(new NativeTransport());
  }

  /**
   * @return a new client by passing null proxy (no proxy will be used).
   * @see #nativeClient()
   */
  public static HttpClient noProxyClient() {
    return new HttpClient(new BasicTransport(null));
  }

  /**
   * Accepts exactly "native", "basic" or "none", case-sensitive. Any other value, including null,
   * throws IllegalArgumentException.
   */
  public static HttpClient forStrategy(String strategy) {
    if (NATIVE.equals(strategy)) {
      return nativeClient();
    } else if (BASIC.equals(strategy)) {
      return basicClient();
    } else if (NONE.equals(strategy)) {
      return noProxyClient();
    } else {
      throw new IllegalArgumentException("Unsupported proxy strategy '" + strategy + "'.");
    }
  }

  public HttpTransport getTransport() {
    return transport;
  }

  public HttpResponse get(HttpRequest request) throws IOException, GeneralSecurityException {
    // All verbs go through the one transport, so settings made on it through getTransport apply to
    // every call.
    return transport.execute(HttpMethod.GET, request);
  }

  public HttpResponse post(HttpRequest request) throws IOException, GeneralSecurityException {
    return transport.execute(HttpMethod.POST, request);
  }

  public HttpResponse delete(HttpRequest request) throws IOException, GeneralSecurityException {
    return transport.execute(HttpMethod.DELETE, request);
  }
}

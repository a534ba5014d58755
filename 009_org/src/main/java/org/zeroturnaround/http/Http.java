package org.zeroturnaround.http;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.zeroturnaround.http.apache.HttpClientProvider;

/**
 * Sends HTTP requests through a provider.
 */
public class Http implements HttpConstants {

  private final HttpProvider provider;

  public Http(HttpProvider provider) {
    this.provider = provider;
  }

  /**
   * @return an instance that connects directly, without a proxy.
   */
  public static Http withNoProxyStrategy() {
    return new Http(new HttpClientProvider(new NoProxyProvider()));
  }

  public HttpProvider getProvider() {
    return provider;
  }

  public Response get(Request request) throws IOException, GeneralSecurityException {
    return provider.executeRequest(GET, request);
  }

  public Response post(Request request) throws IOException, GeneralSecurityException {
    return provider.executeRequest(POST, request);
  }

  public Response delete(Request request) throws IOException, GeneralSecurityException {
    return provider.executeRequest(DELETE, request);
  }
}

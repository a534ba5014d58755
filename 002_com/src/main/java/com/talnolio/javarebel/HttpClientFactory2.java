/*
 * Builds the shared licensing HTTP client. It starts from the HttpClientFactory builder, passing
 * 20 * 1000 as the first argument, and adds this package's retry, redirect and 10-second capped
 * keep-alive strategies. It also adds a User-Agent interceptor.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpRequestInterceptor;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

public abstract class HttpClientFactory2 {
  private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing-LS");

  /**
   * The class is abstract and its constructor is private, so it can be neither instantiated nor
   * subclassed from outside.
   */
  private HttpClientFactory2() { /* to prevent instantiation */}

  public static CloseableHttpClient createClient(UriConnectionFactory cf) {
    logger.info("Creating new http with proxy: {}", cf);
    // addRequestInterceptorFirst puts the User-Agent header ahead of any other request
    // interceptor.
    return HttpClientFactory.createClient(20 * 1000, cf)
            .setRetryStrategy(new RequestRetryHandler())
            .addRequestInterceptorFirst(userAgentInterceptor())
            .setRedirectStrategy(new RetryableMethodHandler())
            .setKeepAliveStrategy(new CappedRetryAfterStrategy(10))
            .build();
  }

  private static final HttpRequestInterceptor userAgentInterceptor() {
    return new UserAgentInterceptor();
  }
}

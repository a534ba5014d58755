package com.talnolio.javarebel;

import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.impl.classic.i;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpRequestInterceptor;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

/**
 * Static factory only: abstract plus a private constructor, so it is never instantiated.
 */
public abstract class HttpClientFactory2 {
  private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing-LS");

  private HttpClientFactory2() { /* to prevent instantiation */}

  /**
   * Every call builds a new client with its own retry, User-Agent, redirect and keep-alive
   * handling. The keep-alive strategy is capped at 10.
   */
  public static i createClient(UriConnectionFactory cf) {
    logger.info("Creating new http with proxy: {}", cf);
    return HttpClientFactory.createBuilder(20 * 1000, cf)
            .a(new RequestRetryHandler())
            .a(userAgentInterceptor())
            .a(new RetryableMethodHandler())
            .a(new CappedRetryAfterStrategy(10))
            .a_4();
  }

  private static final HttpRequestInterceptor userAgentInterceptor() {
    return new UserAgentInterceptor();
  }
}

/*
 * Checks whether a set of proxy settings can reach a fixed URL by sending one GET through an
 * HttpClientProvider routed through those settings. The settings are wrapped in a provider that
 * hands them out for every URL. An IOException, a GeneralSecurityException or a 407 reply makes
 * the check fail, and any other response counts as success.
 */
package org.zeroturnaround.http.proxy;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.http.ProxyProvider;
import org.zeroturnaround.http.ProxySettings;
import org.zeroturnaround.http.Request;
import org.zeroturnaround.http.Response;
import org.zeroturnaround.http.apache.HttpClientProvider;

/**
 * Validates proxy settings.
 *
 */
public class ProxyValidator {

  private static final Logger log = LoggerFactory.getLogger(ProxyValidator.class);

  private final String url;
  /**
   * Passed to Request.setTimeout for the single check request.
   */
  private final int timeout;

  public ProxyValidator(String url, int timeout) {
    this.url = url;
    this.timeout = timeout;
  }

  /**
   * Validates provided proxy settings.
   *
   * @param settings some proxy settings or null
   * @return status of the validation
   */
  public boolean validateSettings(ProxySettings settings) {
    try {
      log.debug("Validating proxy settings: {}", settings);
      Request request = new Request(url);
      request.setTimeout(timeout);
      request.header("User-Agent", "JRebel-zt-http-client");
      // A new client is built for every call, so nothing from an earlier check carries over.
      Response response = new HttpClientProvider(dummyProxyProvider(settings)).executeRequest("GET", request);
      // this status code means that proxy requires authentication,
      // so we should indicate a failure
      if (407 == response.statusCode) return false;
    } catch (IOException e) {
      log.trace("Proxy settings validation failed: {}", settings, e);
      return false;
    } catch (GeneralSecurityException e) {
      log.trace("Proxy settings validation failed: {}", settings, e);
      return false;
    }

    // Reached whenever some response came back other than 407, so a 404 or 500 from the target
    // still counts as a working proxy path.
    return true;
  }

  /**
   * The returned provider ignores the URL it is asked about, and null settings are passed on
   * unchanged.
   */
  private ProxyProvider dummyProxyProvider(final ProxySettings settings) {
    return new ProxyProvider() {
      @Override
      public ProxySettings getProxyFor(URL url) {
        return settings;
      }
    };
  }

}

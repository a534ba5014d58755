package com.talnolio.javarebel;

import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.classic.methods.HttpGet;
import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpStatus;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.io.entity.EntityUtils;

import java.io.IOException;
import java.net.URI;

/**
 * Checks a proxy choice by sending one GET to the URI through it.
 */
class ProxyAuthValidator {

  private final URI uri;
  private final int timeout;

  ProxyAuthValidator(URI uri, int timeout) {
    this.uri = uri;
    this.timeout = timeout;
  }

  boolean validate(UriConnectionFactory connectionFactory) {
    // Retries are disabled so a single attempt decides; the timeout bounds that attempt.
    try (CloseableHttpClient http = HttpClientFactory.createClient(timeout, connectionFactory)
        .disableAutomaticRetries()
        .setUserAgent(String.format("JRebel-Proxy/%s", PluginConfig.getSpecificationVersion()))
        .build()) {
      // Only 407 counts as failure. Any other status means the proxy passed the request on.
      return http.execute(new HttpGet(uri), response -> {
        EntityUtils.consumeQuietly(response.getEntity());
        return response.getCode() != HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED;
      });
    } catch (IOException e) {
      HttpClientFactory.LOG.debug("Proxy settings validation failed: {}", connectionFactory, e);
      return false;
    }
  }
}

package com.talnolio.javarebel;

import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpHost;

import java.net.PasswordAuthentication;
import java.net.URI;

/**
 * A connection factory that returns null as the proxy host for every URI and null for every
 * credentials request. toString gives a fixed label.
 */
public class NoProxyProvider implements UriConnectionFactory {

  @Override
  public HttpHost connect(URI uri) {
    return null;
  }

  @Override
  public PasswordAuthentication requestCredentials(HttpHost proxy) {
    return null;
  }

  @Override
  public String toString() {
    return "NoProxyProvider - null";
  }
}

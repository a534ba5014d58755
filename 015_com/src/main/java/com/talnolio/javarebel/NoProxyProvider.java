/*
 * Answers every proxy lookup and every credential lookup with null, meaning no proxy and no proxy
 * credentials.
 */
package com.talnolio.javarebel;

import java.net.PasswordAuthentication;
import java.net.URI;

import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpHost;

/**
 * Proxy provider that always uses "null" - no proxy.
 */
public class NoProxyProvider implements ProxyProvider {

  @Override
  public HttpHost getProxy(URI uri) {
    return null;
  }

  @Override
  public PasswordAuthentication getPasswordAuthentication(HttpHost host) {
    return null;
  }

  @Override
  public String toString() {
    return "NoProxyProvider - null";
  }

}

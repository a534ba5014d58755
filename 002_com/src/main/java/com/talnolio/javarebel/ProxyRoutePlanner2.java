/*
 * Route planner for the bundled HTTP client that picks the proxy for each target host by passing
 * the host's URI to a UriConnectionFactory, in place of the default proxy lookup.
 */
package com.talnolio.javarebel;

import java.net.URI;

import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.SchemePortResolver;
import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.impl.routing.DefaultRoutePlanner;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpException;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpHost;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.protocol.HttpContext;

class ProxyRoutePlanner2 extends DefaultRoutePlanner {

  final UriConnectionFactory targetResolver;

  ProxyRoutePlanner2(SchemePortResolver schemePortResolver, UriConnectionFactory targetResolver) {
    super(schemePortResolver);
    this.targetResolver = targetResolver;
  }

  @Override
  public HttpHost determineProxy(HttpHost host, HttpContext context) throws HttpException {
    // The host is rendered as a URI string and parsed, and the factory's result is used as the
    // proxy.
    URI target = URI.create(host.toURI());
    return targetResolver.connect(target);
  }

}

/*
 * Route planner for the bundled HTTP client that takes the proxy for each request from
 * ProxySettings instead of the default lookup, passing the target host as a URI.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.SchemePortResolver;
import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.impl.routing.DefaultRoutePlanner;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpException;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpHost;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.protocol.HttpContext;

import java.net.URI;

class ProxyRoutePlanner extends DefaultRoutePlanner {
    final ProxySettings resolver;

    ProxyRoutePlanner(SchemePortResolver schemePortResolver, ProxySettings resolver) {
        super(schemePortResolver);
        this.resolver = resolver;
    }

    @Override
    public HttpHost determineProxy(
        final HttpHost target,
        final HttpContext context) throws HttpException {
        // The target host is converted to a URI, so getProxy receives its scheme, host and port
        // together; whatever getProxy returns is used as the proxy.
        final URI uri = URI.create(target.toURI());
        return resolver.getProxy(uri);
    }
}

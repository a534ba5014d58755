/*
 * Connection manager builder that replaces the default connection operator with a SocketConnector.
 * The parameters named route and operator carry the scheme-port resolver and the DNS resolver, and
 * the TLS strategy is passed on in a registry instead of directly.
 */
package com.talnolio.javarebel;

public class HttpsConnectionFactory extends com.talnolio.jrebel.bundled.org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder {
  @Override
  protected com.talnolio.jrebel.bundled.org.apache.hc.client5.http.io.HttpClientConnectionOperator createConnectionOperator(com.talnolio.jrebel.bundled.org.apache.hc.client5.http.SchemePortResolver route,
    com.talnolio.jrebel.bundled.org.apache.hc.client5.http.DnsResolver operator,
    com.talnolio.jrebel.bundled.org.apache.hc.client5.http.ssl.TlsSocketStrategy tlsStrategy) {
    // The registry holds one entry, keyed by the https scheme id, so plain http has no TLS
    // strategy registered.
    return new SocketConnector(route, operator,
      com.talnolio.jrebel.bundled.org.apache.hc.core5.http.config.RegistryBuilder.<com.talnolio.jrebel.bundled.org.apache.hc.client5.http.ssl.TlsSocketStrategy>create()
        .register(com.talnolio.jrebel.bundled.org.apache.hc.core5.http.URIScheme.HTTPS.id, tlsStrategy).build());
  }
}

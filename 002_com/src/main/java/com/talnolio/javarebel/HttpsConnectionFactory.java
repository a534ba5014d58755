package com.talnolio.javarebel;

public class HttpsConnectionFactory extends com.talnolio.jrebel.bundled.org.apache.hc.client5.http.impl.io.u {
  @Override
  protected com.talnolio.jrebel.bundled.org.apache.hc.client5.http.io.e a(com.talnolio.jrebel.bundled.org.apache.hc.client5.http.u route,
    com.talnolio.jrebel.bundled.org.apache.hc.client5.http.i operator,
    com.talnolio.jrebel.bundled.org.apache.hc.client5.http.ssl.v tlsStrategy) {
    // Connections come from SocketConnector, with the given TLS strategy bound only to the HTTPS
    // key.
    return new SocketConnector(route, operator,
      com.talnolio.jrebel.bundled.org.apache.hc.core5.http.config.i.a()
        .a(com.talnolio.jrebel.bundled.org.apache.hc.core5.http.bg.HTTPS.a_9, tlsStrategy).a_2());
  }
}

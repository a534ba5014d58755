package com.talnolio.javarebel;

import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpHost;

import java.net.PasswordAuthentication;

/**
 * Passes every authentication outcome to the credential store first and then to the handler that
 * the connection factory supplies.
 */
class ChainedContext implements AuthenticationHandler {
  private final AuthenticationHandler first;
  private final AuthenticationHandler second;

  ChainedContext(AuthenticationHandler first, AuthenticationHandler second) {
    this.first = first;
    this.second = second;
  }

  @Override
  public void authenticateAnonymously(HttpHost host) {
    first.authenticateAnonymously(host);
    second.authenticateAnonymously(host);
  }

  @Override
  public void authenticate(HttpHost host, PasswordAuthentication authentication) {
    first.authenticate(host, authentication);
    second.authenticate(host, authentication);
  }
}

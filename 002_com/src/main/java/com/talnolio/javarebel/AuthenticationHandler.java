package com.talnolio.javarebel;

import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpHost;

import java.net.PasswordAuthentication;

/**
 * Handler of the Basic Access Authentication mechanism.
 */
public interface AuthenticationHandler {
  /**
   * Provide handler for case when host authentication is required, but no credentials are given.
   * 
   * @param host {@link HttpHost} of the HTTP request
   */
  void authenticateAnonymously(HttpHost host);

  /**
   * Provide handler for case when host requires valid credentials during Basic Access Authentication.
   * 
   * @param host {@link HttpHost} of the HTTP request
   * @param authentication {@link PasswordAuthentication} for the host.
   */
  void authenticate(HttpHost host, PasswordAuthentication authentication);
}

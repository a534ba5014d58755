package com.talnolio.javarebel;

import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.y;

import java.net.PasswordAuthentication;

/**
 * Handler of the Basic Access Authentication mechanism.
 */
public interface AuthenticationHandler {
  /**
   * Provide handler for case when host authentication is required, but no credentials are given.
   * 
   * @param host {@link y} of the HTTP request
   */
  void authenticateAnonymously(y host);

  /**
   * Provide handler for case when host requires valid credentials during Basic Access Authentication.
   * 
   * @param host {@link y} of the HTTP request
   * @param authentication {@link PasswordAuthentication} for the host.
   */
  void authenticate(y host, PasswordAuthentication authentication);
}

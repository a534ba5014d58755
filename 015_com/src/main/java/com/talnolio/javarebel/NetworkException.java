package com.talnolio.javarebel;

import java.io.IOException;

/**
 * Thrown when there's an error sending something over the network
 * (or there's an HTTP-related error).
 */
public class NetworkException extends IOException {
  public NetworkException(String message, Throwable cause) {
    super(message);
    // The cause is set with initCause so the original failure shows in stack traces.
    this.initCause(cause);
  }
}

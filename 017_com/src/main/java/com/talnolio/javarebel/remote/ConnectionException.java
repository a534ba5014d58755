package com.talnolio.javarebel.remote;

/**
 * Indicates that receiving the remote handle failed.
 * @see RmiRemoteIntegrationFactory#newInstance(String, int)
 */
public class ConnectionException extends Exception {
  
  private static final long serialVersionUID = 1L;
  
  public ConnectionException(String message) {
    super(message);
  }
  
  public ConnectionException(String message, Throwable cause) {
    super(message, cause);
  }
  
}

/*
 * Unchecked exception for failed remote calls; ConnectionCloser ignores it while closing.
 */
package com.talnolio.liverebel.common.remote;

public class RemoteConnectionException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public RemoteConnectionException(String msg) {
    super(msg);
  }
}

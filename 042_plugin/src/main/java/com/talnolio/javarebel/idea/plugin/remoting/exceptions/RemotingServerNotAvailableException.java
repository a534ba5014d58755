/*
 * Checked exception, with a message and optional cause, signalling that the remoting server cannot
 * be reached.
 */
package com.talnolio.javarebel.idea.plugin.remoting.exceptions;

public class RemotingServerNotAvailableException extends Exception {
  public RemotingServerNotAvailableException(String message, Throwable cause) {
    super(message, cause);
  }

  public RemotingServerNotAvailableException(String message) {
    super(message);
  }
}

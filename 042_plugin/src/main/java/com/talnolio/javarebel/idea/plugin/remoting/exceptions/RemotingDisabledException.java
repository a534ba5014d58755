/*
 * Checked exception, with a message and optional cause, signalling that remoting is disabled.
 */
package com.talnolio.javarebel.idea.plugin.remoting.exceptions;

public class RemotingDisabledException extends Exception {
  public RemotingDisabledException(String message, Throwable cause) {
    super(message, cause);
  }

  public RemotingDisabledException(String message) {
    super(message);
  }
}

package org.zeroturnaround.eclipse.nature;

/** A deployment URL that remoting cannot use. */
public class InvalidURLException extends Exception {

  public InvalidURLException(String message) {
    super(message);
  }
}

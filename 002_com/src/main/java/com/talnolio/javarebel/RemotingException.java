/*
 * Unchecked exception that carries an error code, such as an ErrorCodes value, alongside its
 * message, so a handler can throw it anywhere and callers can read the code.
 */
package com.talnolio.javarebel;

public class RemotingException extends RuntimeException {
  private static final long serialVersionUID = -4115266197766929512L;
  
  private final String errorCode;

  public RemotingException(String errorCode, String message, Throwable cause) {
    super(message, cause);
    this.errorCode = errorCode;
  }

  public RemotingException(String errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
  }

  public String getErrorCode() {
    return errorCode;
  }
}

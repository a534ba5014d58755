/*
 * Unchecked exception that carries a short error code. RemotingContext2.respond copies the code
 * into x-rebel-response and the message into x-rebel-responseMessage.
 */
package com.talnolio.javarebel;

public class RemotingException extends RuntimeException {

  private static final long serialVersionUID = -4115266197766929512L;

  private final String code;

  public RemotingException(String code, String message, Throwable throwable) {
    super(message, throwable);
    this.code = code;
  }

  public RemotingException(String code, String message) {
    super(message);
    this.code = code;
  }

  public String getCode() {
    return code;
  }
}

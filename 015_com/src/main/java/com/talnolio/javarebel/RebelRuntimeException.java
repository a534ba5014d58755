/*
 * Unchecked exception created empty, with a message, or with a ClassNotFoundException as its
 * cause.
 */
package com.talnolio.javarebel;

public class RebelRuntimeException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public RebelRuntimeException() {
    super();
  }

  public RebelRuntimeException(String message) {
    super(message);
  }

  public RebelRuntimeException(ClassNotFoundException e) {
      super(e);
  }
}

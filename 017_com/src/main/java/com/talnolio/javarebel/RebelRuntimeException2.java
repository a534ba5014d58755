/*
 * General unchecked exception whose four constructors pass an optional message and an optional
 * cause straight to RuntimeException.
 */
package com.talnolio.javarebel;

public class RebelRuntimeException2 extends RuntimeException {
  
  private static final long serialVersionUID = 1L;

  public RebelRuntimeException2() {
    super();
  }

  public RebelRuntimeException2(String message) {
    super(message);
  }

  public RebelRuntimeException2(Throwable cause) {
    super(cause);
  }

  public RebelRuntimeException2(String message, Throwable cause) {
    super(message, cause);
  }
}

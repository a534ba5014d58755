/*
 * Unchecked exception carrying an optional message and no further state.
 */
package com.talnolio.javarebel;

public class JavaRebelException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public JavaRebelException() {
  }

  public JavaRebelException(String message) {
    super(message);
  }
}

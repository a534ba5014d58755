/*
 * Unchecked exception for load failures, with constructors for no detail, a message, or a wrapped
 * ClassNotFoundException.
 */
package com.talnolio.javarebel;

public class RebelLoadException extends RuntimeException {
  
  private static final long serialVersionUID = 1L;

  public RebelLoadException() {
    super();
  }

  public RebelLoadException(String message) {
    super(message);
  }

  public RebelLoadException(ClassNotFoundException ex) {
    super(ex);
  }
}

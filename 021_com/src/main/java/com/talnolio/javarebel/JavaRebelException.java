/*
 * Exception of this package; each of its three constructors passes message and cause unchanged to
 * RebelException2.
 */
package com.talnolio.javarebel;

public class JavaRebelException extends RebelException2 {

  public JavaRebelException() {
    super();
  }

  public JavaRebelException(String message) {
    super(message);
  }

  public JavaRebelException(String message, Throwable cause) {
    super(message, cause);
  }

}

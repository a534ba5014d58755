/*
 * Declares a RebelException subtype whose three constructors pass message and cause straight to
 * the parent.
 */
package com.talnolio.javarebel;

public class RebelException3 extends RebelException {
  public RebelException3() {
  }

  public RebelException3(String message) {
    super(message);
  }

  public RebelException3(String message, Throwable cause) {
    super(message, cause);
  }
}

package com.talnolio.javarebel;

/**
 * Adds no state, only constructors that pass an optional message and cause upward.
 */
public class RebelException2 extends RebelException {

  public RebelException2() {
  }

  public RebelException2( String str) {
    super(str);
  }

  public RebelException2(String str, Throwable cause) {
    super(str, cause);
  }
}

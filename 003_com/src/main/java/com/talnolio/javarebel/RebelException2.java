/*
 * Checked exception with an optional message; callers must declare or catch it.
 */
package com.talnolio.javarebel;

public class RebelException2 extends Exception {

  public RebelException2() {}

  public RebelException2(String arg) {
    super(arg);
  }
}

/*
 * An exception type that adds only a no-argument constructor and a message constructor over
 * RebelBaseException.
 */
package com.talnolio.javarebel;

public class RebelException3 extends RebelBaseException {

  public RebelException3() {
    super();
  }

  public RebelException3(String message) {
    super(message);
  }
}

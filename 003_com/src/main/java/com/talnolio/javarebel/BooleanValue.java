/*
 * Holds one boolean value, fixed at construction and read back through getValue.
 */
package com.talnolio.javarebel;

public class BooleanValue implements RandomDelegate {
  boolean value;

  public BooleanValue(boolean o) {
    this.value = o;
  }

  public boolean getValue() {
    return value;
  }
}

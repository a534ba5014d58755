/*
 * Carries a single boolean as a KeyParameters value, set at construction.
 */
package com.talnolio.javarebel;

public class BooleanHolder implements KeyParameters {
  boolean value;

  public BooleanHolder(boolean value) {
    this.value = value;
  }

  public boolean getValue() {
    return value;
  }

}

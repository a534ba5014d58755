package com.talnolio.serversetup.investigator.assertions;

/**
 * Argument checks of the server setup.
 */
public final class Assertion {

  private Assertion() {
  }

  public static void notNull(Object value) {
    if (value == null) {
      throw new IllegalArgumentException("Value must not be null");
    }
  }
}

package org.zeroturnaround.jrebel.ide.common.utils;

/**
 * Argument checks of the UI code.
 */
public final class Assertions {

  private Assertions() {
  }

  /**
   * @throws IllegalArgumentException with the given message when any of the objects is null
   */
  public static void assertNotNull(String message, Object... objects) {
    if (objects == null) {
      throw new IllegalArgumentException(message);
    }
    for (Object o : objects) {
      if (o == null) {
        throw new IllegalArgumentException(message);
      }
    }
  }
}

/*
 * Sleeps the current thread, turning an interruption into an unchecked RuntimeException.
 */
package com.talnolio.javarebel;

public class Sleeper {

  public static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new RuntimeException("failed to sleep", e);
    }
  }
}

/*
 * Sleeps the current thread, turning interruption into an unchecked RuntimeException.
 */
package com.talnolio.javarebel;

public class SleepUtils {

  public static void sleepMillis(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new RuntimeException("failed to sleep", e);
    }
  }

}

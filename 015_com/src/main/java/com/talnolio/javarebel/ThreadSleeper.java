/*
 * Sleeps the current thread; on interrupt it restores the interrupt flag and throws an unchecked
 * exception instead of returning early.
 */
package com.talnolio.javarebel;

public class ThreadSleeper {
   private static final SleepAction SLEEPER = millis -> {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         throw new RuntimeException("failed to sleep", e);
      }
   };

   public static void sleepFor(long millis) {
      SLEEPER.sleep(millis);
   }
}

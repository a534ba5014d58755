package com.talnolio.javarebel;

import org.apache.commons.lang3.StringUtils;

/**
 * Assorted utilities.
 */
public final class MiscUtils {

  /**
   * Sleeps for the given time. On interruption the interrupt flag is restored and a RuntimeException is thrown.
   *
   * @param timeout [ms] to wait
   */
  public static void sleepFor(long timeout) {
    try {
      Thread.sleep(timeout);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new RuntimeException("failed to sleep", e);
    }
  }

  /**
   * Generate a user-friendly reason string.
   */
  public static String describeException(Exception e) {
    if (StringUtils.isEmpty(e.getMessage())) {
      return e.toString();
    } else {
      return e.getMessage();
    }
  }
}

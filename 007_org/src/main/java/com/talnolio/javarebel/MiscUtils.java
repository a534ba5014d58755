/*
 * Utilities: a sleep that turns interruption into an unchecked exception, and an exception message
 * that is never empty.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;

public final class MiscUtils {
  public static void sleepMillis(long ms) {
    try {
      Thread.sleep(ms);
    }
    catch (InterruptedException ie) {
      // The interrupt flag is restored before the rethrow so that callers further up can still see
      // it.
      Thread.currentThread().interrupt();
      throw new RuntimeException("failed to sleep", ie);
    }
  }

  public static String getErrorMessage(Exception e) {
    // A null or empty message falls back to toString, which at least names the exception class.
    if (StringUtils.isEmpty(e.getMessage())) {
      return e.toString();
    }

    return e.getMessage();
  }
}

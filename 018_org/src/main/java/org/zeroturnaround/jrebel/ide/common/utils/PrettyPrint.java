package org.zeroturnaround.jrebel.ide.common.utils;

import java.util.concurrent.TimeUnit;

/**
 * Human-readable forms of values for the log.
 */
public final class PrettyPrint {

  private PrettyPrint() {
  }

  /**
   * A duration such as "2d 3h 4m 5s", leaving out leading zero parts ("4m 5s"); "0s" for less
   * than a second, with a minus sign for negative durations.
   */
  public static String duration(long millis) {
    StringBuilder sb = new StringBuilder();
    if (millis < 0) {
      sb.append('-');
      millis = -millis;
    }
    long days = TimeUnit.MILLISECONDS.toDays(millis);
    long hours = TimeUnit.MILLISECONDS.toHours(millis) % 24;
    long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
    long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;
    boolean started = false;
    if (days > 0) {
      sb.append(days).append("d ");
      started = true;
    }
    if (started || hours > 0) {
      sb.append(hours).append("h ");
      started = true;
    }
    if (started || minutes > 0) {
      sb.append(minutes).append("m ");
    }
    return sb.append(seconds).append('s').toString();
  }
}

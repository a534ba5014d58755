package org.zeroturnaround.common.util;

/**
 * The clock of the system.
 */
public class SystemClock implements Clock {

  public long currentTimeMillis() {
    return System.currentTimeMillis();
  }
}

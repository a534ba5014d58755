package org.zeroturnaround.javarebel.integration.util;

/**
 * Lets a repeated task run at most once per interval: {@link #shouldThrottle()} answers false
 * (run now) when the interval has passed since the last run, and true (skip) otherwise.
 */
public class ReRunThrottler {

  private static final long DEFAULT_INTERVAL_MS = 1000;

  private final long intervalMs;
  private long lastRun;
  private boolean hasRun;

  public ReRunThrottler() {
    this(DEFAULT_INTERVAL_MS);
  }

  public ReRunThrottler(long intervalMs) {
    this.intervalMs = intervalMs;
  }

  /**
   * Returns false and records the run when the task may run now, true when it ran within the
   * interval.
   */
  public synchronized boolean shouldThrottle() {
    long now = System.currentTimeMillis();
    if (hasRun && now - lastRun < intervalMs) {
      return true;
    }
    hasRun = true;
    lastRun = now;
    return false;
  }
}

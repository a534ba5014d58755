/*
 * Holds a queued metrics task together with its due time and retry number, and orders tasks for a
 * DelayQueue by due time.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * Wraps a {@link Runnable} to be run after a delay.
 */
class MetricsExecutor$DelayedRunnable implements Delayed {

  private final long startTime;
  /**
   * Retry number: 0 for a first attempt, raised by one each time the executor requeues the task.
   */
  final int count;
  private final long creationTime;
  private final Runnable runnable;

  MetricsExecutor$DelayedRunnable(final Runnable runnable, final long delay, final int count) {
    // The due time is an absolute wall-clock time. A delay of 15000 created at time T becomes due
    // at T+15000.
    this.startTime = delay + System.currentTimeMillis();
    this.creationTime = System.currentTimeMillis();
    this.runnable = runnable;
    this.count = count;
  }

  int getCount() {
    return count;
  }

  public long getDelay(final TimeUnit unit) {
    // The result is negative once the due time has passed, which is what lets DelayQueue.take
    // release the task.
    return unit.convert(startTime - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
  }

  Runnable getRunnable() {
    return runnable;
  }

  /**
   * Casts without checking the type, so this must only be compared with other instances of this
   * class. Ties on due time are broken by creation time, so the earlier-created task runs first.
   */
  public int compareTo(final Delayed delayed) {
    if (startTime < ((MetricsExecutor$DelayedRunnable) delayed).startTime) {
      return -1;
    }
    if (startTime > ((MetricsExecutor$DelayedRunnable) delayed).startTime) {
      return 1;
    }
    return Long.valueOf(creationTime).compareTo(Long.valueOf(((MetricsExecutor$DelayedRunnable) delayed).creationTime));
  }
}

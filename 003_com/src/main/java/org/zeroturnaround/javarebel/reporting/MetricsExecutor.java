/*
 * Runs delayed tasks one at a time on a single daemon thread. start creates the thread, which
 * waits initialExecutorDelay ms (20000 by default) and then repeatedly takes the next
 * DelayedRunnable from queue and runs it. A task whose exception has an IOException cause is
 * re-added with retryDelay and an incremented count until the count reaches retryCount; other
 * exceptions are logged and the task is dropped. stop interrupts the thread, which ends the loop.
 */
package org.zeroturnaround.javarebel.reporting;

import com.talnolio.javarebel.qB;
import com.talnolio.javarebel.qD;
import com.talnolio.javarebel.ra;
import com.talnolio.javarebel.ri;
import com.talnolio.javarebel.tO;
import com.talnolio.javarebel.tT;
import com.talnolio.jrebel.bundled.org.slf4j.Logger;
import com.talnolio.jrebel.bundled.org.slf4j.LoggerFactory;

import java.io.IOException;

public class MetricsExecutor implements Runnable {

  private static final Logger log = LoggerFactory.getLogger("Metrics");
  private final qB queue = new qB();
  private final ri run = new ri();
  /**
   * Volatile because start writes it and stop reads it, possibly from another thread.
   */
  private volatile Thread active;
  private final int retryCount;
  private final long retryDelay;
  private final long initialExecutorDelay;

  public MetricsExecutor(int retryCount, long retryDelay) {
    this(retryCount, retryDelay, 20000L);
  }

  public MetricsExecutor(int retryCount, long retryDelay, long initialExecutorDelay) {
    this.retryCount = retryCount;
    this.retryDelay = retryDelay;
    this.initialExecutorDelay = initialExecutorDelay;
  }

  public void start() {
    if (!run.a(false, true)) {
      log.warn("Invalid state, this executor is already running!", new RuntimeException());
      return;
    }

    active = new Thread(this);
    active.setName("rebel-messaging-executor-" + tT.a(active));
    // As a daemon, the worker does not keep the JVM alive.
    active.setDaemon(true);
    active.start();
  }

  @Override
  public void run() {
    try {
      Thread.sleep(initialExecutorDelay);
    } catch (InterruptedException e) {
      // Restoring the interrupt status lets the Thread.interrupted() check at the top of the loop
      // turn an early stop into the loop's exit path before any task runs.
      Thread.currentThread().interrupt();
    }

    while (run.a()) {
      try {
        if (Thread.interrupted())
          throw new InterruptedException();

        DelayedRunnable dr = (DelayedRunnable) queue.b();
        try {
          dr.getRunnable().run();
        }
        catch (Exception exc) {
          // Only the cause is checked, so an IOException thrown directly, with no cause, goes to
          // the unexpected branch and is not retried.
          Throwable cause = exc.getCause();
          if (cause instanceof IOException) {
            log.error("Exception executing metrics task", cause);
            // Retry:
            if (dr.getCount() < retryCount) {
              add(new DelayedRunnable(dr.getRunnable(), retryDelay, dr.getCount()+1));
            } else {
              log.error(new StringBuffer().append("Metrics message dropped, retry count ").append(retryCount).append(" exceeded.").toString());
            }
          } else {
            log.error("Unexpected exception executing metrics task", exc);
          }
        }
      }
      catch (InterruptedException exc) {
        run.a(false);
        log.info("Metrics thread interrupted. breaking out of loop.");
      }
    }
  }

  public void stop()  {
    if (!run.a(true, false)) {
      log.warn("Invalid state, this executor was not running!", new RuntimeException());
      return;
    }

    // Relies on active having been set by start.
    active.interrupt();
  }

  /**
   * Adds the given runnable for running after delay milliseconds.
   */
  public void add(final Runnable r, final long delay) {
    // New tasks start at count 0, so each one gets the full retryCount retries.
    add(new DelayedRunnable(r, delay, 0));
  }

  private void add(DelayedRunnable delayedRunnable) {
    queue.a_2(delayedRunnable);
  }

  /**
   * Queue entry holding an absolute start time; the start time orders entries, and the creation
   * time breaks ties.
   */
  static class DelayedRunnable implements qD {

    private final long startTime;
    private final int count;
    private final long creationTime;
    private final Runnable runnable;

    DelayedRunnable(final Runnable r, long delay, int count) {
      // startTime is absolute: a 15000 ms delay added at time T gives T+15000.
      this.startTime = delay + System.currentTimeMillis();
      this.creationTime = System.currentTimeMillis();
      this.runnable = r;
      this.count = count;
    }

    int getCount() {
      return count;
    }

    /**
     * The remaining milliseconds until startTime, negative once overdue, passed through unit.a
     * with ra.c.
     */
    public long getDelay(final ra unit) {
      return unit.a(startTime - System.currentTimeMillis(), ra.c);
    }

    Runnable getRunnable() {
      return runnable;
    }

    /**
     * An earlier startTime sorts first. When start times are equal, the earlier creationTime sorts
     * first, so tasks with the same start time run in the order they were created.
     */
    public int compareTo(final qD otherObject) {
      if (this.startTime < ((DelayedRunnable) otherObject).startTime)
        return -1;
      if (this.startTime > ((DelayedRunnable) otherObject).startTime)
        return 1;
      return tO.a(this.creationTime).compareTo(tO.a(((DelayedRunnable) otherObject).creationTime));
    }

  }
}

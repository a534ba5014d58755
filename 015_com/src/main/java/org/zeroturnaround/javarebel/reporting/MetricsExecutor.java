/*
 * Runs queued metrics tasks on one daemon thread and requeues those that fail with a wrapped
 * IOException. Tasks go in through add with a delay and wait in a DelayQueue until due. Nothing
 * runs until start() is called, and the thread first sleeps for the initial delay. stop() clears
 * the run flag and interrupts the thread, which ends the sleep or the blocking take.
 */
package org.zeroturnaround.javarebel.reporting;

import com.talnolio.jrebel.bundled.org.slf4j.Logger;
import com.talnolio.jrebel.bundled.org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A background thread which allows us to retry transmission attempts.
 */
public class MetricsExecutor implements Runnable {

  private static final Logger log = LoggerFactory.getLogger("Metrics");

  private final DelayQueue<MetricsExecutor$DelayedRunnable> queue = new DelayQueue<>();
  /**
   * True while the worker thread is meant to run. Compare-and-set on it turns a second start or
   * stop into a logged warning instead of a second thread.
   */
  private final AtomicBoolean run = new AtomicBoolean();

  /**
   * Volatile so that stop(), called from another thread, sees the thread created by start().
   */
  private volatile Thread active;

  private final int retryCount;
  private final long retryDelay;
  private final long initialExecutorDelay;

  public MetricsExecutor(final int retryCount, final long retryDelay) {
    this(retryCount, retryDelay, Long.getLong("rebel.metrics.initial_executor_delay", 20000L));
  }

  public MetricsExecutor(final int retryCount, final long retryDelay, final long initialExecutorDelay) {
    this.retryCount = retryCount;
    this.retryDelay = retryDelay;
    this.initialExecutorDelay = initialExecutorDelay;
  }

  public void start() {
    // The RuntimeException is passed to the log only to record the caller's stack trace.
    if (!run.compareAndSet(false, true)) {
      log.warn("Invalid state, this executor is already running!", new RuntimeException());
      return;
    }
    active = new Thread(this);
    active.setName("rebel-messaging-executor-" + active.getId());
    // Daemon, so a pending queue does not keep the JVM from exiting.
    active.setDaemon(true);
    active.start();
  }

  /**
   * Run this thread, continuously processing the delayed queue.
   */
  public void run() {
    try {
      // initial delay
      Thread.sleep(initialExecutorDelay);
      while (run.get()) {
        if (Thread.interrupted()) {
          throw new InterruptedException();
        }
        // Blocks until the earliest task's delay has run out.
        MetricsExecutor$DelayedRunnable runnable = queue.take();
        runTask(runnable);
      }
    } catch (InterruptedException e) {
      log.info("Metrics thread interrupted");
      // Restore the interrupted status
      Thread.currentThread().interrupt();
    } finally {
      // Resetting the flag lets a later start() run a new thread on the same queue, keeping any
      // tasks still queued.
      run.set(false);
    }
  }

  /**
   * Run a task from delay queue, handling possible exceptions (including retry)
   */
  private void runTask(MetricsExecutor$DelayedRunnable runnable) {
    try {
      runnable.getRunnable().run();
    } catch (Exception e) {
      // Only the cause is checked, so a retry happens only when the thrown exception wraps an
      // IOException. Any other failure is logged once and dropped.
      Throwable cause = e.getCause();
      if (cause instanceof IOException) {
        log.warn("IOException executing metrics task: {}", cause.getMessage());
        if (runnable.count < retryCount) {
          // The same Runnable is requeued with the next count, due again after retryDelay.
          add(new MetricsExecutor$DelayedRunnable(runnable.getRunnable(), retryDelay, runnable.getCount() + 1));
        } else {
          log.warn("Metrics message dropped, retry count " + retryCount + " exceeded.");
        }
      } else {
        log.error("Unexpected exception executing metrics task", e);
      }
    }
  }

  public void stop() {
    if (!run.compareAndSet(true, false)) {
      log.warn("Invalid state, this executor was not running!", new RuntimeException());
      return;
    }
    // Interrupting here wakes the thread from the initial sleep or from take(), so it leaves the
    // loop promptly.
    active.interrupt();
  }

  public void add(Runnable runnable, long delay) {
    // New tasks start at retry count 0.
    add(new MetricsExecutor$DelayedRunnable(runnable, delay, 0));
  }

  private void add(MetricsExecutor$DelayedRunnable runnable) {
    queue.put(runnable);
  }

}

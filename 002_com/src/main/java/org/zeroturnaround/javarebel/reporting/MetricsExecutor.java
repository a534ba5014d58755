/*
 * Runs metrics tasks one at a time on a single daemon thread, in the order their delays expire.
 * add() puts work on a DelayQueue that the worker reads. start() launches the worker, which sleeps
 * for the initial delay, then takes and runs tasks until stop() clears the run flag and interrupts
 * it. A task whose exception has an IOException cause is queued again with a higher retry count.
 */
package org.zeroturnaround.javarebel.reporting;

import com.talnolio.javarebel.ConfigProperties;
import com.talnolio.jrebel.bundled.org.slf4j.Logger;
import com.talnolio.jrebel.bundled.org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class MetricsExecutor implements Runnable {

  private static final Logger log = LoggerFactory.getLogger("Metrics");

  private final DelayQueue<DelayedRunnable> queue = new DelayQueue<DelayedRunnable>();
  /**
   * Is true while a worker is meant to be running; the worker's finally block resets it when the
   * thread ends.
   */
  private final AtomicBoolean run = new AtomicBoolean();
  private volatile Thread active;
  private final int retryCount;
  private final long retryDelay;
  private final long initialExecutorDelay;

  public MetricsExecutor(int retryCount, long retryDelay) {
    // The initial delay comes from the rebel.metrics.initial_executor_delay property, or 20000 ms
    // when it is unset.
    this(retryCount, retryDelay, ConfigProperties.getLong("rebel.metrics.initial_executor_delay", 20 * 1000L));
  }

  /**
   * Parameterized constructor.
   *
   * @param retryCount
   *    Maximum number of retries for failed tasks.
   * @param retryDelay
   *    Time to wait between retries (in milliseconds).
   */
  public MetricsExecutor(int retryCount, long retryDelay, long initialExecutorDelay) {
    this.retryCount = retryCount;
    this.retryDelay = retryDelay;
    this.initialExecutorDelay = initialExecutorDelay;
  }

  public void start() {
    // compareAndSet makes a second start, even from another thread, log and return rather than
    // launch another worker.
    if (!run.compareAndSet(false, true)) {
      log.warn("Invalid state, this executor is already running!", new RuntimeException());
      return;
    }

    active = new Thread(this);
    active.setName("rebel-messaging-executor-" + active.getId());
    // As a daemon thread, the worker does not keep the JVM from exiting while tasks are still
    // queued.
    active.setDaemon(true);
    active.start();
  }

  @Override
  public void run() {
    try {
      // Tasks added before or during this sleep wait in the queue. An interrupt here ends the
      // worker before any task runs.
      Thread.sleep(initialExecutorDelay);
      while (run.get()) {
        // Thread.interrupted() clears the flag, which is why the catch below sets it again after
        // logging.
        if (Thread.interrupted()) {
          throw new InterruptedException();
        }
        // take() blocks until the head task's delay has expired; the interrupt from stop() ends
        // this wait.
        DelayedRunnable task = queue.take();
        runTask(task);
      }
    } catch (InterruptedException e) {
      log.info("Metrics thread interrupted");
      Thread.currentThread().interrupt();
    } finally {
      run.set(false);
    }
  }

  private void runTask(DelayedRunnable task) {
    try {
      task.getRunnable().run();
    } catch (Exception e) {
      // Runnable.run cannot declare checked exceptions, so an IOException is seen here only as a
      // cause. Any other exception is logged, and that task is not run again.
      Throwable cause = e.getCause();
      if (cause instanceof IOException) {
        log.warn("IOException executing metrics task: {}", cause.getMessage());
        // The count starts at 0, so with retryCount 2 a task runs at most three times, at counts
        // 0, 1 and 2. The failure at count 2 is dropped.
        if (task.getCount() < retryCount) {
          add(new DelayedRunnable(task.getRunnable(), retryDelay, task.getCount() + 1));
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
      // logger classes may be missing at this point
      try {
        log.warn("Invalid state, this executor was not running!", new RuntimeException());
      }
      catch (NoClassDefFoundError e) {}

      return;
    }
    // Wakes the worker from its sleep or from take(). Tasks not yet run stay in the queue.
    active.interrupt();
  }

  public void add(final Runnable runnable, long delay) {
    // A new task starts at retry count 0.
    add(new DelayedRunnable(runnable, delay, 0));
  }

  private void add(final DelayedRunnable runnable) {
    queue.put(runnable);
  }
}

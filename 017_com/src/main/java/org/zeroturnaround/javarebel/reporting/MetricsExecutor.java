/*
 * Runs submitted tasks on one daemon thread, each no earlier than its requested delay. A task that
 * fails with an IOException as its cause is retried a fixed number of times. start creates and
 * launches the thread, run sleeps for initialExecutorDelay before its loop, and stop interrupts
 * the thread; all three consult the shared run object. Tasks are wrapped in DelayedRunnable, which
 * orders them by start time and then by creation time. Retries are queued again with their count
 * raised by one.
 */
package org.zeroturnaround.javarebel.reporting;

import com.talnolio.javarebel.tA;
import com.talnolio.javarebel.tC;
import com.talnolio.javarebel.uH;
import com.talnolio.javarebel.uQ;
import com.talnolio.javarebel.yp;
import com.talnolio.javarebel.yu;
import com.talnolio.jrebel.bundled.org.slf4j.Logger;
import com.talnolio.jrebel.bundled.org.slf4j.LoggerFactory;

import java.io.IOException;

public class MetricsExecutor implements Runnable {
  private static final Logger log = LoggerFactory.getLogger("Metrics");

  private final tA queue = new tA();
  private final uQ run = new uQ();
  private volatile Thread active;
  private final int retryCount;
  private final long retryDelay;
  private final long initialExecutorDelay;


  public MetricsExecutor(int retryCount, long retryDelay) {
    // The initial delay comes from the system property rebel.metrics.initial_executor_delay. If
    // the property is unset or not a number, it falls back to 20 * 1000 = 20000 milliseconds.
    this(retryCount, retryDelay, Long.getLong("rebel.metrics.initial_executor_delay", 20 * 1000));
  }
  
  public MetricsExecutor(int retryCount, long retryDelay, long initialExecutorDelay) {
    this.retryCount = retryCount;
    this.retryDelay = retryDelay;
    this.initialExecutorDelay = initialExecutorDelay;
  }
  
  public void start() {
    // When this call returns false, start logs a warning with a RuntimeException for its stack
    // trace and returns without creating another thread.
    if (!run.a(false, true)) {
      log.warn("Invalid state, this executor is already running!", new RuntimeException());
      return;
    }

    active = new Thread(this);
    active.setName("rebel-messaging-executor-" + yu.a(active));
    // As a daemon, this thread alone does not keep the JVM running.
    active.setDaemon(true);
    active.start();
  }

  public void run() {
    try {
      // Tasks added before or during this sleep stay queued. An interrupt during the sleep ends
      // run without running any task.
      Thread.sleep(initialExecutorDelay);

      while (run.a()) {
        // Thread.interrupted clears the flag. It is therefore turned into an InterruptedException,
        // and the catch block sets the flag again.
        if (Thread.interrupted())
          throw new InterruptedException();

        tC delayed = (tC) queue.take();
        runTask((DelayedRunnable) delayed);
      }
    } catch (InterruptedException e) {
      log.info("Metrics thread interrupted");
      Thread.currentThread().interrupt();
    } finally {
      // The finally block runs on every way out of run, the interrupt path included.
      run.a(false);
    }
  }

  private void runTask(DelayedRunnable dr) {
    try {
      dr.getRunnable().run();
    } catch (Exception e) {

      // Only the cause is checked, so an IOException thrown directly, without wrapping, is logged
      // as unexpected and is not retried.
      Throwable cause = e.getCause(); 
      if (cause instanceof IOException) {
        // Most likely states:
        // Connection failed
        // Bad URL
        // Proxy variables not valid.
        
        log.warn("IOException executing metrics task: {}", cause.getMessage());
        // The count starts at 0 and is compared before it is raised. With retryCount 2, attempts
        // run with counts 0, 1 and 2, so a task runs at most three times.
        if (dr.count < retryCount) {
          add(new DelayedRunnable(dr.getRunnable(), retryDelay, dr.getCount() + 1));
        } else {
          log.warn("Metrics message dropped, retry count " + retryCount +" exceeded.");
        }
      } else {
        log.error("Unexpected exception executing metrics task", e);
      }
    }
  }

  public void stop() {
    if (!run.a(true, false)) {
      log.warn("Invalid state, this executor was not running!", new RuntimeException());
      return;
    }
    // stop returns right after the interrupt; it does not wait for the thread to end.
    active.interrupt();
  }

  public void add(Runnable r, long initialDelay) {
    add(new DelayedRunnable(r, initialDelay, 0));
  }

  private void add(DelayedRunnable dr) {
    queue.put(dr);
  }

  static class DelayedRunnable implements tC {
    private final long startTime;
    private final int count;
    private final long creationTime;
    private final Runnable runnable;

    DelayedRunnable(Runnable r, long delay, int count) {
      // startTime and creationTime come from two separate currentTimeMillis calls, so they can
      // differ by a millisecond.
      this.startTime =  (delay + System.currentTimeMillis());
      this.creationTime = System.currentTimeMillis();
      this.runnable = r;
      this.count = count;
    }

    int getCount() {
      return count;
    }

    public long getDelay(uH unit) {
      long diff = startTime - System.currentTimeMillis();
      // The remaining time is startTime minus now, so a negative value means the task is already
      // due.
      return unit.a(diff, uH.c);
    }

    Runnable getRunnable() {
      return runnable;
    }

    public int compareTo(tC other) {
      // other is cast to DelayedRunnable, so comparing with another tC implementation throws
      // ClassCastException.
      if (this.startTime < ((DelayedRunnable)other).startTime) {
        return -1;
      } else if (this.startTime > ((DelayedRunnable)other).startTime) {
        return 1;
      } else {
        // Let's force these tasks to be executed in the order submitted.
        return yp.a(this.creationTime).compareTo(
               yp.a(((DelayedRunnable)other).creationTime));
      }
    }
  }




}

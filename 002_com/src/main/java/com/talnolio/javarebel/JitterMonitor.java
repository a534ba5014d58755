/*
 * A single high-priority daemon thread wakes every 100 ms and, when more than 500 ms passed since
 * its last wakeup, records the time and marks a pending jitter. awaitJitter consumes a mark no
 * older than 1000 ms, sleeps 2000 ms and returns the time actually slept. Both the thread start
 * and awaitJitter do nothing unless RebelFlags.isJava9Flag() is true.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Daemon thread that notices when it was not scheduled for longer than a threshold (jitter),
 * so that request threads can pause for a while after such a stall.
 */
class JitterMonitor extends Thread {
  private static final Logger LOG = LoggerFactory.getLogger("Jitter");
  private static final JitterMonitor INSTANCE = new JitterMonitor();

  private static final long POLL_INTERVAL_MS = 100;
  private static final long JITTER_THRESHOLD_MS = 500;
  private static final long JITTER_WINDOW_MS = 1000;
  /*
   * Pausing time after jitter has been detected.
   */
  private static final long JITTER_PAUSE_MS = 2000;

  /**
   * Both fields are read and written only inside the two synchronized methods.
   */
  private long lastJitterTime;
  private boolean jitterPending;

  JitterMonitor() {
    super("rebel-jitter-thread");
    setContextClassLoader(null);
    setDaemon(true);
    setPriority(Thread.MAX_PRIORITY);
  }

  @Override
  public void run() {
    long lastWakeup = System.currentTimeMillis();

    try {
      while (true) {
        Thread.sleep(POLL_INTERVAL_MS);

        long now = System.currentTimeMillis();
        long delayed = now - lastWakeup;
        // A 100 ms sleep that returns after 650 ms gives delayed 650, which is above 500, so
        // jitter is recorded; 450 would not be.
        if (delayed > JITTER_THRESHOLD_MS) {
          recordJitter(now, delayed);
        }

        lastWakeup = now;
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private synchronized void recordJitter(long now, long delayed) {
    LOG.info("Jitter thread didn't run in " + delayed + "ms.");
    lastJitterTime = now;
    jitterPending = true;
  }

  private synchronized boolean consumePendingJitter() {
    // A mark set at t=1000 and checked at t=2500 fails because 1000 < 1500. Clearing the mark
    // under the lock means only one caller pauses for each stall.
    if (!jitterPending || lastJitterTime < (System.currentTimeMillis() - JITTER_WINDOW_MS)) {
      return false;
    } else {
      jitterPending = false;
      return true;
    }
  }

  private long pauseAfterJitter() {
    if (!consumePendingJitter()) {
      return 0;
    }

    long begin = System.currentTimeMillis();
    LOG.info("Jitter found, sleeping for " + JITTER_PAUSE_MS + "ms.");
    try {
      Thread.sleep(JITTER_PAUSE_MS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }

    return System.currentTimeMillis() - begin;
  }

  /**
   * Starting the same thread twice throws IllegalThreadStateException, so this runs once, from the
   * ReloadHooks static initializer.
   */
  public static void startJitterThread() {
    if (!RebelFlags.isJava9Flag()) {
      return;
    }
    INSTANCE.start();
  }

  public static long awaitJitter() {
    if (!RebelFlags.isJava9Flag()) {
      return 0;
    }
    return INSTANCE.pauseAfterJitter();
  }
}

package com.talnolio.javarebel;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class that is used to estimate the rate of calls of
 * tracked functions during a specified period of time.
 */
public class RateEstimator {

  /**
   * Smoothing constant of the exponential moving average
   */
  private static final float ALPHA = 0.006f;
  /**
   * Upper bound for a single rate sample.
   */
  private static final float MAX_RATE = 150; 
  
  /**
   * The smoothed rate above which the rate is considered high.
   */
  private static final float THRESHOLD = MAX_RATE / 3f ; 

  /**
   * The counter value upon the last estimation update
   */
  private static volatile int lastCounter = ForceCheckCounter.counter;
  /**
   * The number of recorded events since last estimation update
   */
  private static final AtomicInteger eventCount = new AtomicInteger();
  /**
   * The last estimated rate, might be not up to date with current counter value.
   */
  private static volatile double rate = 0.0;

  /**
   * Exponential moving average of the rate
   */
  private static volatile double smoothedRate = MAX_RATE;

  /**
   * Recalculate the estimation.
   * In case update was already triggered during this tick, simply does nothing.
   */
  private static synchronized void update() {
    // Synchronized, so the event count is taken and reset only once per counter tick, even with
    // concurrent callers.
    final int diff = ForceCheckCounter.counter - lastCounter;
    if (diff == 0) { // update is already performed for the current time frame
      return;
    }
    final int lastEvenCount = eventCount.getAndSet(0);
    // delta is the elapsed time in units of 500 ms. With a 1000 ms interval and diff 2, delta is
    // 4.0, and 40 events give a rate of 10 per half second.
    final double delta = diff * ForceCheckCounter.HEARTBEAT_INTERVAL_MS / 500.0;
    rate = lastEvenCount  / delta;
    
    // Time-weighted moving average with the sample capped at MAX_RATE. With delta 1, an old value
    // of 150 and a rate of 0, the result is 150 / 1.006 ≈ 149.1.
    smoothedRate = (smoothedRate + ALPHA * Math.min(rate, MAX_RATE) * delta) / (1 + ALPHA * delta);
    lastCounter = ForceCheckCounter.counter;
  }

  /**
   * @return the estimated current rate
   */
  public static double getRate() {
    // Unlocked fast path; update() rechecks the difference under the lock.
    if (lastCounter != ForceCheckCounter.counter) {
      update();
    }
    return rate;
  }

  /**
   * @return the estimated smoothed rate
   */
  public static double getSmoothedRate() {
    if (lastCounter != ForceCheckCounter.counter) {
      update();
    }
    return smoothedRate;
  }

  /**
   * Tells whether the recent rate of event calls is high or not.
   * @return true if the rate is high; false otherwise
   */
  public static boolean isHighRate() {
    // THRESHOLD is 50. smoothedRate starts at 150, so the rate counts as high until enough quiet
    // ticks pull the average below 50.
    return getSmoothedRate() > THRESHOLD;
  }

  /**
   * Records one tracked event.
   */
  public static void recordEvent() {
    eventCount.incrementAndGet();
  }
}

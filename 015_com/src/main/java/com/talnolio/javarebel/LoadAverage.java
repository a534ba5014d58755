/*
 * Turns recorded events into a load per half-second window and a slowly decaying average. Sampling
 * happens lazily, whenever a getter sees that the heartbeat counter has moved.
 */
package com.talnolio.javarebel;

public class LoadAverage {

  private static final float decayFactor = 0.006f;
  private static final float maxLoad = 150f;
  private static final float highLoadThreshold = 50f;

  private static volatile int lastCounter = Heartbeat.counter;

  private static volatile int pendingEvents = 0;
  private static volatile double currentLoad = 0;
  /**
   * Starting at maxLoad, which is above highLoadThreshold, makes isHighLoad true until samples
   * pull the average down.
   */
  private static volatile double averageLoad = maxLoad;

  /**
   * Computes the current load from the events recorded since the last sample and
   * folds it, capped at maxLoad, into the decaying average load.
   */
  private static void updateSample() {
    // Example: two beats at 1000 ms give 4 windows, and 20 events give a current load of 5. An
    // average of 150 then becomes (150 + 0.006*5*4) / (1 + 0.006*4), about 146.6.
    double windows = (Heartbeat.counter - lastCounter) * Heartbeat.HEARTBEAT_INTERVAL_MS / 500.0;
    currentLoad = pendingEvents / windows;

    double factor = decayFactor * Math.min(currentLoad, maxLoad) * windows;
    averageLoad = (averageLoad + factor) / (1 + decayFactor * windows);

    lastCounter = Heartbeat.counter;
    pendingEvents = 0;
  }

  public static double getCurrentLoad() {
    if (lastCounter != Heartbeat.counter) {
      updateSample();
    }
    return currentLoad;
  }

  public static double getAverageLoad() {
    if (lastCounter != Heartbeat.counter) {
      updateSample();
    }
    return averageLoad;
  }

  public static boolean isHighLoad() {
    return getAverageLoad() > highLoadThreshold;
  }

  public static void recordEvent() {
    pendingEvents ++;
  }
}

/*
 * Turns a count of recorded events into a per-interval rate and a smoothed average, using
 * HeartBeatThread's counter as the clock. Both values are recomputed lazily when a read finds that
 * the counter has moved.
 */
package com.talnolio.javarebel;

public class RequestRateMeter {

  private static final float SMOOTHING_FACTOR = 0.006f;
  private static final float MAX_SAMPLE_RATE = 150;
  private static final float HIGH_RATE_THRESHOLD = 50;

  private static volatile int lastCounter = HeartBeatThread.counter;
  private static volatile int eventCount = 0;
  private static volatile float rate = 0;
  private static volatile float average = MAX_SAMPLE_RATE;

  static {
    LoadPerfLogger.initialize();
  }

  // Recomputes the rate over the heartbeats elapsed since the last update and folds it into the smoothed average
  private static void update() {
    // T is elapsed heartbeats times HEARTBEAT_FREQUENCY_MS over 500: with 250 ms and 4 beats T is
    // 2, and 10 events give a rate of 5. The average moves toward the capped rate with weight
    // 0.006 per unit of T: from 150, (150 + 0.006*5*2)/(1 + 0.012) is about 148.28.
    float T = ((float)HeartBeatThread.counter - (float)lastCounter) * (float)HeartBeatThread.HEARTBEAT_FREQUENCY_MS / 500f;
    rate = eventCount / T;
    average = (average + SMOOTHING_FACTOR * Math.min(rate, MAX_SAMPLE_RATE) * T) / (1 + SMOOTHING_FACTOR * T);

    lastCounter = HeartBeatThread.counter;
    eventCount = 0;
  }

  public static float getRate() {
    if (lastCounter != HeartBeatThread.counter) update();
    return rate;
  }

  public static float getAverage() {
    if (lastCounter != HeartBeatThread.counter) update();
    return average;
  }

  /**
   * Reads the last computed average without updating it.
   */
  public static boolean isHighRate() {
    return average > HIGH_RATE_THRESHOLD;
  }

  public static void recordEvent() {
    eventCount++;
  }

}

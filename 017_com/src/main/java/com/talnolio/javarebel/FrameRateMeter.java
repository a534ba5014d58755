package com.talnolio.javarebel;

/**
 * A frame rate meter.
 * 
 * Keeps track of how often an event occurs per 500 ms "frame".
 * To use, call the {@link #recordEvent()} method every time the event occurs.
 * The rate and an exponentially smoothed rate are updated lazily,
 * at most once per heart beat tick.
 * 
 * <p>Also offers a simple check whether the smoothed rate
 * is above a fixed threshold.
 */
public class FrameRateMeter
{

  /**
   * The value of {@link HeartBeatThread#counter} at the last {@link #updateRate()}.
   */
  private static volatile int lastCounter = HeartBeatThread.counter;
  private static volatile int eventCount = 0;
  private static volatile float rate = 0;
  /**
   * Starts at the 150 cap. The smoothed value is a weighted mean of itself and a rate capped at
   * 150, so it never rises above 150.
   */
  private static volatile float smoothedRate = 150;

  static
  {
    LoadPerfReporter.init();
  }
  
  private static void updateRate()
  {
    // Example: 4 ticks at 250 ms make 4*250/500 = 2 frames, so 30 events give a rate of 15.
    float elapsedFrames = ((float) HeartBeatThread.counter - lastCounter) * HeartBeatThread.HEARTBEAT_FREQUENCY_MS / 500f;
    rate = (eventCount) / elapsedFrames;

    // capping rate to avoid large spikes
    float weight = 0.006f;
    // The new sample's weight grows with elapsed frames. Example: (150 + 0.006*15*2) / (1 + 0.012)
    // ≈ 148.40.
    smoothedRate = (smoothedRate + ((weight * Math.min(rate, 150)) * elapsedFrames)) / (1 + (weight * elapsedFrames));

    lastCounter = HeartBeatThread.counter;
    eventCount = 0;
  }

  /**
   * @return  how many times per "frame" = 500ms the event has occurred since the last update
   */
  public static float getRate()
  {
    // updating the smoothed rate;
    // update will occur at most once per heart beat tick
    if (lastCounter != HeartBeatThread.counter)
    {
      updateRate();
    }
    return rate;
  }

  public static float getSmoothedRate()
  {
    // updating the smoothed rate;
    // update will occur at most once per heart beat tick
    if (lastCounter != HeartBeatThread.counter)
    {
      updateRate();
    }
    return smoothedRate;
  }

  public static boolean isAboveThreshold()
  {
    // Reads the stored value without updating it, so it stays stale until getRate or
    // getSmoothedRate is called.
    return smoothedRate > 50;
  }

  /**
   * This function should be called every time the measured event occurs.
   * See {@link FrameRateMeter} javadoc for more info.
   */
  public static void recordEvent()
  {
    eventCount++;
  }

}

package org.zeroturnaround.common.options;

/**
 * Maps a turnaround time in seconds to a position on a slider and back. The scale is logarithmic,
 * 30 positions for each doubling of the time, so that short and long times both get room.
 */
public final class TurnaroundTimeSliderOption {

  private static final double STEPS_PER_DOUBLING = 30.0;

  private TurnaroundTimeSliderOption() {
  }

  public static int secondsToScale(int seconds) {
    if (seconds < 1)
      seconds = 1;
    return 1 + (int) Math.round(STEPS_PER_DOUBLING * Math.log(seconds) / Math.log(2));
  }

  public static int scaleToSeconds(int scale) {
    if (scale < 1)
      scale = 1;
    return (int) Math.round(Math.pow(2, (scale - 1) / STEPS_PER_DOUBLING));
  }

  /**
   * @return the time as text, such as "30 sec", "2 min" or "1 min 30 sec".
   */
  public static String asText(int seconds) {
    if (seconds < 60)
      return seconds + " sec";
    int minutes = seconds / 60;
    int rest = seconds % 60;
    return rest == 0 ? minutes + " min" : minutes + " min " + rest + " sec";
  }
}

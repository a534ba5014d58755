package org.zeroturnaround.jrebel.client.stats;

import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsProvider;

/**
 * The time that reloads and remote syncs saved, each counted as one redeploy avoided.
 */
public class TimeSavedStats {

  /**
   * Two lines: the last 30 days and the last 365 days.
   */
  public static String getText() {
    MetricsStatistics statistics = MetricsStatisticsProvider.getInstance();
    float redeploySeconds = statistics.getRedeployLengthInSeconds();
    int month = statistics.getRedeployCountLast30Days() + statistics.getRemoteSyncCountLast30Days();
    int year = statistics.getRedeployCountLast365Days() + statistics.getRemoteSyncCountLast365Days();
    return line("last 30 days", month, redeploySeconds) + "\n" + line("last 365 days", year, redeploySeconds);
  }

  private static String line(String period, int count, float redeploySeconds) {
    TimeAmount saved = TimeAmount.seconds((long) (count * redeploySeconds));
    return "Time saved in the " + period + ": " + format(saved) + " (" + count + (count == 1 ? " reload)" : " reloads)");
  }

  private static String format(TimeAmount time) {
    if (time.toHours() >= 1) {
      return time.toHours() + " h " + (time.toMinutes() % 60) + " min";
    }
    if (time.toMinutes() >= 1) {
      return time.toMinutes() + " min";
    }
    return time.toSeconds() + " s";
  }
}

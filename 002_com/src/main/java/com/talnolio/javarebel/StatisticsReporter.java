package com.talnolio.javarebel;

import java.util.Locale;

import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

/**
 * Turns the redeploy statistics into text: the full report printed by "-statistics", and the
 * one-line summary that the banner prints as its footer.
 */
public class StatisticsReporter extends BannerNotices {

  private final MetricsStatistics statistics;

  public StatisticsReporter(MetricsStatistics statistics) {
    this.statistics = statistics;
  }

  /**
   * Redeploys and remote syncs saved in the last 30 and 365 days, and the hours they stand for.
   */
  public String report() {
    float redeploySeconds = statistics.getRedeployLengthInSeconds();
    int saved30 = statistics.getRedeployCountLast30Days() + statistics.getRemoteSyncCountLast30Days();
    int saved365 = statistics.getRedeployCountLast365Days() + statistics.getRemoteSyncCountLast365Days();
    StringBuilder sb = new StringBuilder();
    sb.append("Redeploys saved in the last 30 days: ").append(statistics.getRedeployCountLast30Days()).append('\n');
    sb.append("Redeploys saved in the last 365 days: ").append(statistics.getRedeployCountLast365Days()).append('\n');
    sb.append("Remote syncs in the last 30 days: ").append(statistics.getRemoteSyncCountLast30Days()).append('\n');
    sb.append("Remote syncs in the last 365 days: ").append(statistics.getRemoteSyncCountLast365Days()).append('\n');
    sb.append("Redeploy length: ").append(format(redeploySeconds)).append(" s\n");
    sb.append("Time saved in the last 30 days: ").append(format(saved30 * redeploySeconds / 3600F)).append(" h\n");
    sb.append("Time saved in the last 365 days: ").append(format(saved365 * redeploySeconds / 3600F)).append(" h\n");
    sb.append("History length: ").append(statistics.getHistoryLengthInDays()).append(" days");
    return sb.toString();
  }

  /**
   * Empty until something was saved in the last 30 days, so the banner then prints a blank line.
   */
  public String getFooter() {
    int saved30 = statistics.getRedeployCountLast30Days() + statistics.getRemoteSyncCountLast30Days();
    if (saved30 <= 0) {
      return "";
    }
    return "Saved " + saved30 + " redeploys (" + format(saved30 * statistics.getRedeployLengthInSeconds() / 3600F) + " h) in the last 30 days.";
  }

  private static String format(float value) {
    return String.format(Locale.ENGLISH, "%.1f", value);
  }
}

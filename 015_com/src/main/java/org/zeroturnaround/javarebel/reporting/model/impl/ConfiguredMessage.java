/*
 * Builds the Configured report message from the same shared StatisticsMessage sections as the
 * other lifecycle messages. It adds a fixed configured flag and the first-configuration time as a
 * UTC string. A monitored flag is added only when the caller reports that monitoring is on.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.preferences.ReadOnlyPreferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class ConfiguredMessage {
  public static ReportMessage create(final SDKLicenseInfo licensingInfo, final long time, final boolean isMonitored, final UserMetadata userMetadata, final JRebelMetadata libraryInfo, final ReadOnlyPreferences currentStatsSnapshot, final MetricsStatistics stats) {
    final ReportMessage message = new ReportMessage(MessageType.Configured, licensingInfo);

    StatisticsMessage.licenceAndJvmValues(message, userMetadata, libraryInfo, currentStatsSnapshot);
    StatisticsMessage.systemPropertyValues(message);
    StatisticsMessage.statisticsValues(message, stats);
    StatisticsMessage.setupGuideValues(message, currentStatsSnapshot);

    message.add("configured", String.valueOf(Boolean.TRUE));
    // time is epoch milliseconds. For example, 0 formats as 1970-01-01T00:00:00.
    message.add("configured.first-time", StatisticsMessage.toUtcTimeString(time));

    // When isMonitored is false, monitored is left out rather than sent as false.
    if (isMonitored) {
      message.add("monitored", String.valueOf(Boolean.TRUE));
    }

    return message;
  }
}

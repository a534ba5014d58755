/*
 * Builds the Startup report message from the shared StatisticsMessage sections plus two values
 * supplied by the caller: the first startup time and the total startup count. Both are sent as
 * strings, and the time goes through toUtcTimeString, so firstTime must be in epoch milliseconds.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.ReadOnlyPreferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class StartupMessage {
  public static ReportMessage create(final Licensing.SDKLicenseInfo licensingInfo, final long firstTime, final long countTotal, final UserMetadata userMetadata, final JRebelMetadata libraryInfo, final ReadOnlyPreferences currentStatsSnapshot, final MetricsStatistics stats) {
    final ReportMessage message = new ReportMessage(MessageType.Startup, licensingInfo);

    StatisticsMessage.licenceAndJvmValues(message, userMetadata, libraryInfo, currentStatsSnapshot);
    StatisticsMessage.systemPropertyValues(message);
    StatisticsMessage.statisticsValues(message, stats);
    StatisticsMessage.setupGuideValues(message, currentStatsSnapshot);

    // For example, firstTime 86400000 becomes 1970-01-02T00:00:00 and countTotal 12 becomes "12".
    message.add("startup.first-time", StatisticsMessage.toUtcTimeString(firstTime));
    message.add("startup.count-total", String.valueOf(countTotal));

    return message;
  }
}

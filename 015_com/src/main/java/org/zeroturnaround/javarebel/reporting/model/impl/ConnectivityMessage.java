/*
 * Builds the Connectivity report message, which tells for each of three links (IDE, core and
 * browser) whether it is available and, if not, why. It reuses the license/JVM, system-property
 * and statistics sections but not the setup-guide section. The IDE issue comes from the offline
 * flag, and the other two come from license extras. setIssue turns each issue string into a
 * boolean property plus an optional issue property.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class ConnectivityMessage {
  public static ReportMessage create(final Licensing.SDKLicenseInfo licensingInfo, final boolean offline,
                                     final UserMetadata userMetadata, final JRebelMetadata libraryInfo, final Preferences currentStatsSnapshot,
                                     final MetricsStatistics stats) {
    final ReportMessage message = new ReportMessage(MessageType.Connectivity, licensingInfo);

    StatisticsMessage.licenceAndJvmValues(message, userMetadata, libraryInfo, currentStatsSnapshot);
    StatisticsMessage.systemPropertyValues(message);
    StatisticsMessage.statisticsValues(message, stats);
    // Runs after the shared sections and before native-agent is removed, so the connectivity keys
    // sit alongside the common ones.
    setConnectivityProperties(message, offline, licensingInfo);

    message.remove("native-agent");

    return message;
  }

  private static void setConnectivityProperties(ReportMessage message, boolean offline,
                                                Licensing.SDKLicenseInfo licensingInfo) {
    // Being offline is the only way the IDE link is marked unavailable here; the issue text is
    // then "Offline".
    setIssue(message, "ide-connection", offline ? "Offline" : null);
    setIssue(message, "core-connection", licensingInfo.getExtra("mixpanel-core-issue"));
    setIssue(message, "browser-connection", licensingInfo.getExtra("mixpanel-browser-issue"));
  }

  /**
   * For example, issue "X" on core-connection gives core-connection=false and
   * core-connection-issue=X. A null or empty issue gives only core-connection=true.
   */
  private static void setIssue(ReportMessage message, String property, String issue) {
    // A missing or empty issue means the connection is available
    boolean available = issue == null || issue.length() <= 0;
    message.add(property, available);

    if (!available) {
      message.add(property + "-issue", issue);
    }
  }
}

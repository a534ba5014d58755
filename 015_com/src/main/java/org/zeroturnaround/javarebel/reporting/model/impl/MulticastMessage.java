/*
 * Builds a Multicast report message from licence and JVM values, system properties and statistics,
 * and stamps it with the current time as a UTC string under the multicast key. Unlike
 * AliasIssueMessage it does not call addCommonProperties and removes no entries.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.Time;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class MulticastMessage {

  public static ReportMessage create(SDKLicenseInfo license, UserMetadata userMetadata, JRebelMetadata jRebelMetadata, Preferences preferences, MetricsStatistics statistics) {

    ReportMessage result = new ReportMessage(MessageType.Multicast, license);

    StatisticsMessage.licenceAndJvmValues(result, userMetadata, jRebelMetadata, preferences);
    StatisticsMessage.systemPropertyValues(result);
    StatisticsMessage.statisticsValues(result, statistics);

    // The timestamp comes from Time.currentTimeMillis, read once while the message is built.
    result.add("multicast", StatisticsMessage.toUtcTimeString(Time.currentTimeMillis()));

    return result;
  }

}

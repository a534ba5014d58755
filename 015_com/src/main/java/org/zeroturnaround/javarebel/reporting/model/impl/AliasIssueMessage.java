/*
 * Builds an AliasIssue report message from the property groups that StatisticsMessage provides:
 * common properties, licence and JVM values, system properties and collected statistics, followed
 * by a track-only reason. The native-agent entry is taken out before the message is returned.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class AliasIssueMessage {

  public static ReportMessage create(SDKLicenseInfo license, UserMetadata userMetadata, JRebelMetadata jRebelMetadata, MetricsStatistics statistics,
                                     Preferences preferences, String reason) {

    ReportMessage result = new ReportMessage(MessageType.AliasIssue, license);

    StatisticsMessage.addCommonProperties(result, userMetadata, jRebelMetadata, preferences);
    StatisticsMessage.licenceAndJvmValues(result, userMetadata, jRebelMetadata, preferences);
    StatisticsMessage.systemPropertyValues(result);
    StatisticsMessage.statisticsValues(result, statistics);

    // The reason goes in through addTrackOnly, whereas MulticastMessage adds its timestamp with
    // plain add.
    result.addTrackOnly("reason", reason);

    // Removal comes after every helper call, so the key is absent from the result even if one of
    // them put it in.
    result.remove("native-agent");


    return result;
  }

}

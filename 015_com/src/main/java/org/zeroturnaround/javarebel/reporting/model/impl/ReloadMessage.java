/*
 * Builds the Reload report message and, unlike the other builders, writes back to the persistent
 * preferences. A read-only snapshot is taken first. The first-reload sent flag is checked against
 * that snapshot while the flag is written to the persistent store. The message carries the shared
 * sections, a reloaded value, the first-reload properties from FirstReloadUtil and, for licenses
 * not sourced from remoting, a one-time is-first flag.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import java.util.Map;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.ReadOnlyPreferences;
import org.zeroturnaround.javarebel.reporting.FirstReloadUtil;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class ReloadMessage {
  public static ReportMessage create(final Licensing.SDKLicenseInfo licensingInfo, final Preferences persistentStatsSnapshot, final UserMetadata userMetadata,
                                     final JRebelMetadata libraryInfo, final MetricsStatistics stats) {
    // Reads of the sent flag go to this snapshot, so writes made to persistentStatsSnapshot below
    // do not change what this call sees.
    final ReadOnlyPreferences currentStatsSnapshot = persistentStatsSnapshot.snapshot();

    final ReportMessage message = new ReportMessage(MessageType.Reload, licensingInfo);

    StatisticsMessage.licenceAndJvmValues(message, userMetadata, libraryInfo, currentStatsSnapshot);
    StatisticsMessage.systemPropertyValues(message);
    StatisticsMessage.statisticsValues(message, stats);
    StatisticsMessage.setupGuideValues(message, persistentStatsSnapshot);

    // Set to "true" for a valid license and "check" otherwise.
    message.add("reloaded", licensingInfo.isValid() ? String.valueOf(Boolean.TRUE) : "check");

    // FirstReloadUtil receives both the snapshot and the persistent store, and each returned entry
    // is copied into the message unchanged.
    Map<String, String> firstReloadProperties = FirstReloadUtil.createPropertiesForReloadMessage(stats, currentStatsSnapshot, persistentStatsSnapshot);
    for (Map.Entry<String, String> property : firstReloadProperties.entrySet()) {
      message.add(property.getKey(), property.getValue());
    }

    // A value of zero or less means no first redeploy is saved, so the key is omitted.
    if (stats.getFirstSavedRedeploy() > 0) {
      message.add("reload.first-time", StatisticsMessage.toUtcTimeString(stats.getFirstSavedRedeploy()));
    }

    // Remoting-sourced licenses neither get the is-first flag nor update the stored marker.
    if (!licensingInfo.isLicenseSourceRemoting()) {
      final String IS_FIRST_SENT = "reload.is-first.sent";
      final String IS_FIRST = "reload.is-first";

      // The flag is stored as true before the message is returned, so later reloads skip this
      // block and report is-first only once.
      if (!currentStatsSnapshot.getBoolean(IS_FIRST_SENT, false)) {
        persistentStatsSnapshot.putBoolean(IS_FIRST_SENT, true);
        message.addTrackOnly(IS_FIRST, true);
      }
    }

    return message;
  }
}

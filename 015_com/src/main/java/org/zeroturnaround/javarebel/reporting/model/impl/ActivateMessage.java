/*
 * Builds the Activate report message. It stacks the shared StatisticsMessage sections in a fixed
 * order: license and JVM values, system properties, usage statistics and setup-guide state. It
 * then adds activation-specific entries read from the stats snapshot, followed by the extra
 * properties the caller supplies. The snapshot is only read here, so the is-first value depends
 * entirely on whether IS_FIRST_SENT is already stored as true.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import java.util.Map;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.ReadOnlyPreferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.MessageHelper;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class ActivateMessage {
  public static final String REGISTERED_VIA_KEY = "registered-via";

  public static final String IS_FIRST_SENT = "activate.is-first.sent";
  public static final String IS_FIRST = "activate.is-first";

  public static ReportMessage create(final Licensing.SDKLicenseInfo licensingInfo, final UserMetadata userMetadata, final JRebelMetadata libraryInfo,
                                     final ReadOnlyPreferences currentStatsSnapshot, final MetricsStatistics stats, final Map<String, Object> extraProperties) {
    final ReportMessage message = new ReportMessage(MessageType.Activate, licensingInfo);

    StatisticsMessage.licenceAndJvmValues(message, userMetadata, libraryInfo, currentStatsSnapshot);
    StatisticsMessage.systemPropertyValues(message);
    StatisticsMessage.statisticsValues(message, stats);
    StatisticsMessage.setupGuideValues(message, currentStatsSnapshot);

    // The activation source is sent only when the stored value is non-blank.
    String activationSource = currentStatsSnapshot.get(REGISTERED_VIA_KEY);
    if (!MessageHelper.isBlank(activationSource)) {
      message.add(REGISTERED_VIA_KEY, activationSource);
    }

    // Extras are added after all shared sections through addIfNotNull, one entry per map key.
    for (Map.Entry<String, Object> entry : extraProperties.entrySet()) {
      message.addIfNotNull(entry.getKey(), entry.getValue());
    }

    // The value is the negation of the stored IS_FIRST_SENT flag, and the flag defaults to false
    // when absent. For example, a fresh snapshot yields is-first = true.
    message.addTrackOnly(IS_FIRST, !currentStatsSnapshot.getBoolean(IS_FIRST_SENT, false));

    // native-agent is added by systemPropertyValues and dropped as the last step, so it is also
    // removed if an extra property supplied it.
    message.remove("native-agent");

    return message;
  }
}

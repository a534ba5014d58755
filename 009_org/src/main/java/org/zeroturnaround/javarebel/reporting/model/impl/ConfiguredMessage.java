/*
 * Builds the Configured report. It adds the standard license, system-property and statistics
 * values, marks the message as configured and records the first configuration time as UTC text.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class ConfiguredMessage {

	public static ReportMessage create(final Licensing.SDKLicenseInfo info,
			final long first, final boolean isDirectoryMonitored,
			final UserMetadata userMetadata,
			final JRebelMetadata jRebelMetadata, final Preferences preferences,
			final MetricsStatistics statistics) {

		ReportMessage values = new ReportMessage(MessageType.Configured, info);

		StatisticsMessage.licenceAndJvmValues(values, userMetadata,
				jRebelMetadata, preferences);
		StatisticsMessage.systemPropertyValues(values);
		StatisticsMessage.statisticsValues(values, statistics);

		values.add("configured", String.valueOf(Boolean.TRUE));
		values.add("configured.first-time", StatisticsMessage.toUtcTimeString(first));
		// The monitored key is added only when true. It is never sent as "false", so readers must
		// treat its absence as not monitored.
		if (isDirectoryMonitored) {
			values.add("monitored", String.valueOf(Boolean.TRUE));
		}

		return values;
	}
}

/*
 * Builds the Startup report. It adds the standard license, system-property and statistics values,
 * the first startup time as UTC text and the total startup count as a decimal string.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class StartupMessage {

	public static ReportMessage create(final Licensing.SDKLicenseInfo info,
			final long first, final long count,
			final UserMetadata userMetadata,
			final JRebelMetadata jRebelMetadata, final Preferences preferences,
			final MetricsStatistics statistics) {

		ReportMessage values = new ReportMessage(MessageType.Startup, info);

		StatisticsMessage.licenceAndJvmValues(values, userMetadata,
				jRebelMetadata, preferences);
		StatisticsMessage.systemPropertyValues(values);
		StatisticsMessage.statisticsValues(values, statistics);

		values.add("startup.first-time", StatisticsMessage.toUtcTimeString(first));
		// The count is sent as text, so a count of 5 becomes "5".
		values.add("startup.count-total", String.valueOf(count));

		return values;
	}
}

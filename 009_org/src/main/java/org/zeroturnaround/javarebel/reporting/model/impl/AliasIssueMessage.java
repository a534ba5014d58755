/*
 * Builds the AliasIssue report from the same standard values as the other statistics messages. It
 * adds the reason as a track-only property, so the reason is left out of the identify view, and
 * hides any native-agent key.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class AliasIssueMessage {

	public static ReportMessage create(Licensing.SDKLicenseInfo info,
			UserMetadata userMetadata, JRebelMetadata jRebelMetadata,
			MetricsStatistics statistics, Preferences preferences, String reason) {

		ReportMessage values = new ReportMessage(MessageType.AliasIssue, info);

		StatisticsMessage.licenceAndJvmValues(values, userMetadata,
				jRebelMetadata, preferences);
		StatisticsMessage.systemPropertyValues(values);
		StatisticsMessage.statisticsValues(values, statistics);
		
		values.addTrackOnly("reason", reason);
		
		values.remove("native-agent");

		return values;
	}
}

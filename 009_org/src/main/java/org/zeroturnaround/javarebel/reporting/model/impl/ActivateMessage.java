/*
 * Builds the Activate report. The license, JVM, system-property and statistics values come first,
 * then a non-blank registered-via preference, then the caller's additional properties. Any
 * native-agent key is hidden. Its anonymous subclass answers getAliasMessage by building an
 * AliasIssue message from the same inputs and the given reason.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import java.util.Map;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.MessageHelper;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class ActivateMessage {

	public static final String REGISTERED_VIA_KEY = "registered-via";

	public static ReportMessage create(final Licensing.SDKLicenseInfo info,
			final UserMetadata userMetadata,
			final JRebelMetadata jRebelMetadata,
			final Preferences preferences,
			final MetricsStatistics statistics,
			final Map<String, Object> additionalProperties) {
		ReportMessage values = new ReportMessage(MessageType.Activate, info) {
			@Override
			public ReportMessage getAliasMessage(String reason) {
				return AliasIssueMessage.create(info, userMetadata,
						jRebelMetadata, statistics, preferences, reason);
			}
		};

		StatisticsMessage.licenceAndJvmValues(values, userMetadata,
				jRebelMetadata, preferences);
		StatisticsMessage.systemPropertyValues(values);
		StatisticsMessage.statisticsValues(values, statistics);

		String registeredVia = preferences.get(REGISTERED_VIA_KEY);
		// A null, empty or whitespace-only preference is left out entirely.
		if (!MessageHelper.isBlank(registeredVia)) {
			values.add(REGISTERED_VIA_KEY, registeredVia);
		}

		// These are added last, so an additional key overrides any earlier value with the same
		// key. Null values are skipped, and the map itself must not be null.
		for (Map.Entry<String, Object> entry : additionalProperties.entrySet()) {
			values.addIfNotNull(entry.getKey(), entry.getValue());
		}
		
		values.remove("native-agent");

		return values;
	}
}

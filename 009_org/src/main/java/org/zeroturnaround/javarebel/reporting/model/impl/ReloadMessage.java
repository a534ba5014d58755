/*
 * Builds the Reload report. It adds the standard values, the reloaded flag and the properties
 * computed from the statistics and preferences. It also adds the first redeploy time when it is
 * positive, and a one-time track-only first-reload flag. The preference adapter wraps the given
 * preferences, so the sent flag is read and written there.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import java.util.Map;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.javarebel.preferences.util.PreferenceAdapterFactory;
import org.zeroturnaround.javarebel.reporting.FirstReloadUtil;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class ReloadMessage {

	public static ReportMessage create(final Licensing.SDKLicenseInfo info,
			final Preferences preferences, final UserMetadata userMetadata,
			final JRebelMetadata jRebelMetadata,
			final MetricsStatistics statistics) {
		ReportMessage values = new ReportMessage(MessageType.Reload, info);

		StatisticsMessage.licenceAndJvmValues(values, userMetadata,
				jRebelMetadata, preferences);
		StatisticsMessage.systemPropertyValues(values);
		StatisticsMessage.statisticsValues(values, statistics);

		PreferenceAdapterFactory preferenceAdapter = new PreferenceAdapterFactory() {
			@Override
			public Preferences getPrefs() {
				return preferences;
			}
		};

		values.add("reloaded", String.valueOf(Boolean.TRUE));
		// These go in after the reloaded flag, so a returned key of the same name would replace
		// it.
		Map<String, String> props = FirstReloadUtil
				.createPropertiesForReloadMessage(statistics, preferences);
		for (Map.Entry<String, String> entry : props.entrySet()) {
			values.add(entry.getKey(), entry.getValue());
		}

		// Zero or a negative value means there is no saved redeploy time, and the key is omitted.
		if (statistics.getFirstSavedRedeploy() > 0) {
			values.add("reload.first-time",
					StatisticsMessage.toUtcTimeString(statistics.getFirstSavedRedeploy()));
		}

		// Flag the first reload only once per installation
		BooleanPreference reloadIsFirstSent = preferenceAdapter
				.getBooleanPref("reload.is-first.sent", false);
		// Both conditions must hold: the stored flag is still false, and the license source is not
		// remoting. The flag is set to true before the track-only property is added.
		if (!reloadIsFirstSent.getValue() && !info.isLicenseSourceRemoting()) {
			reloadIsFirstSent.setValue(true);
			values.addTrackOnly("reload.is-first", true);
		}

		return values;
	}
}

/*
 * Works out the minutes between a stored install timestamp and the first saved redeploy timestamp,
 * then puts that number as a string property into a fresh map for an outgoing message. The stats
 * and reload variants pass a preference key for their kind of message, so the value is added only
 * until it has been reported once for that kind. The identity variant passes null, so it can add
 * the value on every call and never writes a flag.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class FirstReloadUtil {
	public static final String JREBEL_INSTALL_TIMESTAMP = "rebel.first.install.timestamp";
	public static final String STATS_MESSAGE_HAS_SENT_TIME_TO_RELOAD = "stats.message.has.sent.time.to.reload";
	public static final String RELOAD_MESSAGE_HAS_SENT_TIME_TO_RELOAD = "reload.message.has.sent.time.to.reload";
	public static final String TIME_TO_RELOAD_MINUTES = "time-to-reload-minutes";

	public static Map<String, String> createPropertiesForStatsMessage(MetricsStatistics metricsStats, Preferences prefs) {
		Map<String, String> props = new HashMap<String, String>();
		addTimeToReload(
				metricsStats,
				prefs,
				props,
				STATS_MESSAGE_HAS_SENT_TIME_TO_RELOAD);
		return props;
	}

	public static Map<String, String> createPropertiesForReloadMessage(MetricsStatistics metricsStats, Preferences prefs) {
		Map<String, String> props = new HashMap<String, String>();
		addTimeToReload(
				metricsStats,
				prefs,
				props,
				RELOAD_MESSAGE_HAS_SENT_TIME_TO_RELOAD);
		return props;
	}

	public static Map<String, String> createPropertiesForIdentityMessage(MetricsStatistics metricsStats, Preferences prefs) {
		Map<String, String> props = new HashMap<String, String>();
		addTimeToReload(
				metricsStats,
				prefs,
				props,
				null);
		return props;
	}

	private static void addTimeToReload(MetricsStatistics metricsStats, Preferences prefs, Map<String, String> props, String prefsCheckKey) {
		// A null key skips the preference lookup, so identity messages are never suppressed.
		if ((prefsCheckKey != null) && prefs.getBoolean(prefsCheckKey, false)) {
			return; // already reported for this message kind
		}

		long redployTimestamp = metricsStats.getFirstSavedRedeploy();
		long ideTimestamp = prefs.getLong(JREBEL_INSTALL_TIMESTAMP, 0);

		// A zero redeploy timestamp or a non-positive install timestamp (0 is the default when
		// unset) skips everything, including writing the flag, so a later call tries again.
		if ((redployTimestamp != 0) && (ideTimestamp > 0)) {
			long firstRedeployTimestamp = metricsStats.getFirstSavedRedeploy();

			long timeToReload = firstRedeployTimestamp - ideTimestamp;
			// A redeploy at or before install adds no property, but the flag below is still
			// written. Example: install 1,000,000 ms and redeploy 4,000,000 ms give 3,000,000 ms,
			// which toMinutes truncates to 50, stored as "50".
			if (timeToReload > 0) {
				long timeToReloadInMin = TimeUnit.MILLISECONDS.toMinutes(timeToReload);
				props.put(TIME_TO_RELOAD_MINUTES, Long.toString(timeToReloadInMin));
			}

			if (prefsCheckKey != null) {
				prefs.put(prefsCheckKey, Boolean.toString(true));
			}
		}
	}
}

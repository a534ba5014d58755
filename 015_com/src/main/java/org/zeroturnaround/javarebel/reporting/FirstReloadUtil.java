/*
 * Computes time to reload: whole minutes from the stored first-install timestamp to the first
 * saved redeploy reported by MetricsStatistics. The stats and reload messages each have their own
 * preference flag. That flag is written through the writable preferences once both timestamps are
 * known, and a call that finds its flag set returns an empty map. The identity message computes
 * the value on every call and sets no flag.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.ReadOnlyPreferences;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class FirstReloadUtil {

    public static final String JREBEL_INSTALL_TIMESTAMP = "rebel.first.install.timestamp";
    public static final String STATS_MESSAGE_HAS_SENT_TIME_TO_RELOAD = "stats.message.has.sent.time.to.reload";
    public static final String RELOAD_MESSAGE_HAS_SENT_TIME_TO_RELOAD = "reload.message.has.sent.time.to.reload";
    public static final String TIME_TO_RELOAD_MINUTES = "time-to-reload-minutes";

    public static Map<String, String> createPropertiesForStatsMessage(MetricsStatistics metricsStatistics, ReadOnlyPreferences preferences, Preferences writePreferences) {
        return getTimeToReloadStatsIfNotSentBefore(metricsStatistics, preferences, writePreferences, STATS_MESSAGE_HAS_SENT_TIME_TO_RELOAD);
    }

    public static Map<String, String> createPropertiesForReloadMessage(MetricsStatistics metricsStatistics, ReadOnlyPreferences preferences, Preferences writePreferences) {
        return getTimeToReloadStatsIfNotSentBefore(metricsStatistics, preferences, writePreferences, RELOAD_MESSAGE_HAS_SENT_TIME_TO_RELOAD);
    }

    public static Map<String, String> createPropertiesForIdentityMessage(MetricsStatistics metricsStatistics, ReadOnlyPreferences preferences) {
        Map<String,String> customProperties = new HashMap<>();
        addTimeToReload(metricsStatistics, preferences, customProperties);
        return customProperties;
    }

    private static Map<String, String> getTimeToReloadStatsIfNotSentBefore(MetricsStatistics metricsStatistics, ReadOnlyPreferences preferences, Preferences writePreferences, String key) {
        Map<String,String> customProperties = new HashMap<>();
        // The flag is read from the read-only view but written through writePreferences.
        if(!preferences.getBoolean(key, false)){
            // The flag is set even when no minutes value was added because the difference was not
            // positive.
            if(addTimeToReload(metricsStatistics, preferences, customProperties)){
                writePreferences.put(key, Boolean.toString(true));
            }
        }
        return customProperties;
    }

    private static boolean addTimeToReload(MetricsStatistics metricsStatistics, ReadOnlyPreferences preferences, Map<String, String> customProperties) {
        long firstSavedRedeployInMs = metricsStatistics.getFirstSavedRedeploy();
        long firstInstallInMs = preferences.getLong(JREBEL_INSTALL_TIMESTAMP, 0);
        // A zero redeploy time, or an install time of zero or below, including the missing-key
        // default, returns false; this leaves the flag unset so a later call can try again.
        if(firstSavedRedeployInMs == 0 || firstInstallInMs <= 0){
            return false;
        }

        long timeToReloadMs = metricsStatistics.getFirstSavedRedeploy() - firstInstallInMs;
        if(timeToReloadMs > 0){
            // Example: install at 1,000,000 ms and first redeploy at 1,300,000 ms give 300,000 ms,
            // truncated to "5"; a 59,999 ms gap gives "0".
            long timeToReloadMinutes = TimeUnit.MILLISECONDS.toMinutes(timeToReloadMs);
            customProperties.put(TIME_TO_RELOAD_MINUTES, Long.toString(timeToReloadMinutes));
        }
        return true;
    }

}

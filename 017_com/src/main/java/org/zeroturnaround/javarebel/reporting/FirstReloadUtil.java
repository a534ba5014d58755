/*
 * Builds small property maps for outgoing report messages. When both values exist, it adds a
 * time-to-reload value derived from the install timestamp in preferences and the first saved
 * redeploy time from statistics. For stats and reload messages, a per-message preference flag is
 * read and then set to "true", so the value is added at most once per flag for as long as the flag
 * persists. Identity messages pass no flag, so they get the value every time it is available.
 */
package org.zeroturnaround.javarebel.reporting;

import com.talnolio.javarebel.uH;

import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class FirstReloadUtil {

  public static final String JREBEL_INSTALL_TIMESTAMP = "rebel.first.install.timestamp";
  public static final String STATS_MESSAGE_HAS_SENT_TIME_TO_RELOAD = "stats.message.has.sent.time.to.reload";
  public static final String RELOAD_MESSAGE_HAS_SENT_TIME_TO_RELOAD = "reload.message.has.sent.time.to.reload";
  public static final String TIME_TO_RELOAD_MINUTES = "time-to-reload-minutes";

  /**
   * Returns a fresh map, which is empty when no time-to-reload value applies.
   */
  public static Map createPropertiesForStatsMessage(MetricsStatistics stats, Preferences preferences) {
    Map additionalProperties = new HashMap();
    addTimeToReload(stats, preferences, additionalProperties, STATS_MESSAGE_HAS_SENT_TIME_TO_RELOAD);
    return additionalProperties;  
  }

  public static Map createPropertiesForReloadMessage(MetricsStatistics stats, Preferences preferences) {
    Map additionalProperties = new HashMap();
    addTimeToReload(stats, preferences, additionalProperties, RELOAD_MESSAGE_HAS_SENT_TIME_TO_RELOAD);
    return additionalProperties;  
  }

  public static Map createPropertiesForIdentityMessage(MetricsStatistics stats, Preferences preferences) {
    Map additionalProperties = new HashMap();
    addTimeToReload(stats, preferences, additionalProperties);
    return additionalProperties;  
  }

  private static void addTimeToReload(MetricsStatistics stats, Preferences preferences, Map additionalProperties) {
    addTimeToReload(stats, preferences, additionalProperties, null);
  }

  private static boolean hasAlreadySentTimeToReload(Preferences preferences, String name) {
    return getBooleanValueOr(preferences, name, false);
  }

  /**
   * Boolean.valueOf is true only for "true" in any letter case, so any other stored text reads as
   * false.
   */
  private static boolean getBooleanValueOr(Preferences preferences, String name, boolean defaultValue) {
    String value = preferences.get(name);
    if (value != null) {
      return Boolean.valueOf(value);
    }
    return defaultValue;
  } 

  private static void addTimeToReload(MetricsStatistics stats, Preferences preferences,
      Map additionalProperties, String hasAlreadyBeenSentPreference) {

    long ts = stats.getFirstSavedRedeploy();
    String installTs = preferences.get(JREBEL_INSTALL_TIMESTAMP);
    // If the first-redeploy time is zero or the install timestamp is missing, nothing is added and
    // no flag is set.
    if (ts != 0 && installTs != null) {
      // first reload has been done
      if (hasAlreadyBeenSentPreference == null || !hasAlreadySentTimeToReload(preferences, hasAlreadyBeenSentPreference)) {
        // Long.valueOf throws NumberFormatException if the stored install timestamp is not a
        // number, and it is thrown before the flag is written.
        long install = Long.valueOf(installTs);
        long delta = stats.getFirstSavedRedeploy() - install;
        // A delta of zero or less adds no property, yet the flag below is still set. That message
        // type then never gets the value later either.
        if (delta > 0) {
          // The difference is passed through uH.c.e, and the result is stored as a decimal string.
          long minutes = uH.c.e(delta);
          additionalProperties.put(TIME_TO_RELOAD_MINUTES, Long.toString(minutes));
        }
        if (hasAlreadyBeenSentPreference != null){
          preferences.put(hasAlreadyBeenSentPreference, Boolean.toString(true));
        }
      }
    }
  }
  
}

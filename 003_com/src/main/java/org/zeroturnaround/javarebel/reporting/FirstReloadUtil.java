/*
 * Builds property maps for report messages that carry the time between the stored install
 * timestamp and the first saved redeploy. The stats and reload variants each pass their own
 * preference flag, so the property is added at most once per flag. The identity variant passes no
 * flag and adds the property whenever both values exist. Each variant returns a new map, which
 * stays empty when the data are missing.
 */
package org.zeroturnaround.javarebel.reporting;

import com.talnolio.javarebel.ra;

import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.MetricsStatisticsFactory;
import org.zeroturnaround.javarebel.preferences.Preferences;

public class FirstReloadUtil {

  public static final String JREBEL_INSTALL_TIMESTAMP = "rebel.first.install.timestamp";
  public static final String STATS_MESSAGE_HAS_SENT_TIME_TO_RELOAD = "stats.message.has.sent.time.to.reload";
  public static final String RELOAD_MESSAGE_HAS_SENT_TIME_TO_RELOAD = "reload.message.has.sent.time.to.reload";
  public static final String TIME_TO_RELOAD_MINUTES = "time-to-reload-minutes";

  public static Map createPropertiesForStatsMessage(Preferences preferences) {
    HashMap map = new HashMap();
    addTimeToReload(preferences, map, STATS_MESSAGE_HAS_SENT_TIME_TO_RELOAD);
    return map;
  }

  public static Map createPropertiesForReloadMessage(Preferences preferences) {
    HashMap map = new HashMap();
    addTimeToReload(preferences, map, RELOAD_MESSAGE_HAS_SENT_TIME_TO_RELOAD);
    return map;
  }

  public static Map createPropertiesForIdentityMessage(Preferences preferences) {
    HashMap map = new HashMap();
    addTimeToReload(preferences, map);
    return map;
  }

  private static void addTimeToReload(Preferences preferences, Map properties) {
    addTimeToReload(preferences, properties, null);
  }

  private static long getFirstReload() {
    return MetricsStatisticsFactory.getInstance().getFirstSavedRedeploy();
  }

  private static boolean hasAlreadySentTimeToReload(Preferences preferences, String messageName) {
    return getBooleanValueOr(preferences, messageName, false);
  }

  /**
   * Boolean.valueOf yields true only for "true" in any letter case, so any other non-null string
   * reads as false; the default is used only when the key is absent.
   */
  private static boolean getBooleanValueOr(Preferences preferences, String key, boolean valueIfIsMissingOrNotBoolean) {
    String value = preferences.get(key);
    if (value != null) {
      return Boolean.valueOf(value).booleanValue();
    } else {
      return valueIfIsMissingOrNotBoolean;
    }
  }

  private static void addTimeToReload(Preferences preferences, Map properties, String hasSentTimeToReloadPropertyName) {
    long firstReload = getFirstReload();

    String jrebelInstallTimestamp = preferences.get(JREBEL_INSTALL_TIMESTAMP);
    // Requires a non-zero first redeploy and a stored install timestamp. When a flag name is
    // given, that flag must also not already read as true.
    if (firstReload != 0L && jrebelInstallTimestamp != null
        && (hasSentTimeToReloadPropertyName == null
        || !hasAlreadySentTimeToReload(preferences, hasSentTimeToReloadPropertyName))) {
      // A non-numeric install timestamp makes Long.valueOf throw NumberFormatException, which
      // propagates to the caller.
      long installTimestamp = Long.valueOf(jrebelInstallTimestamp);
      // For example, an install at 1000 and a first redeploy at 61000 give 60000, which is then
      // passed through ra.c.e and stored as a decimal string.
      long timeToFirstRedeploy = getFirstReload() - installTimestamp;
      if (timeToFirstRedeploy > 0) {
        properties.put(TIME_TO_RELOAD_MINUTES, Long.toString(ra.c.e(timeToFirstRedeploy)));
      }
      // The flag is written even when the difference was not positive, so later calls with the
      // same flag add nothing.
      if (hasSentTimeToReloadPropertyName != null) {
        preferences.put(hasSentTimeToReloadPropertyName, Boolean.toString(true));
      }
    }
  }
}

/*
 * Gathers NPS survey and IDE-support preferences into a map of report values, and clears them once
 * MixpanelMetrics has delivered a stats message. getStats reads ide-support.total-usage-count, but
 * notifyStatsSentSuccessfully does not remove it, so that value keeps being reported after each
 * send.
 */
package org.zeroturnaround.javarebel.reporting;


import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.javarebel.preferences.util.PreferenceAdapterFactory;
import org.zeroturnaround.javarebel.preferences.util.PreferencesAdapter;
import org.zeroturnaround.javarebel.reporting.model.impl.StatisticsMessage;

public class RemoteStatsUtil
{
  public static Map<String, Object> getStats(PreferenceAdapterFactory factory)
  {
    HashMap preferences = new HashMap();
    // The NPS values are added only when nps.notification.shown is true. Score, showing time and
    // showing count also need a submission time to be present.
    boolean stats_sent = factory.getBooleanPref("nps.notification.shown", Boolean.valueOf(false)).getValue().booleanValue();
    if (stats_sent) {
      addValue(preferences, "nps.notification.shown", Boolean.valueOf(stats_sent));
      LongPreference time_submitted = factory.getLongPref("nps.time-submitted", Long.valueOf(0L));
      if (time_submitted.isPresent()) {
        // The stored epoch millis are reported as a UTC time string rather than a raw number.
        addValue(preferences, "nps.time-submitted", StatisticsMessage.toUtcTimeString(time_submitted.getValue().longValue()));
        addIfPresent(preferences, factory.getIntegerPref("nps.score", Integer.valueOf(-1)));
        addIfPresent(preferences, factory.getIntegerPref("nps.showing-time", Integer.valueOf(-1)));
        addIfPresent(preferences, factory.getIntegerPref("nps.showing-count", Integer.valueOf(-1)));
      }
    }
    // The IDE-support values are added whatever the NPS flag is set to, each only when present.
    addIfPresent(preferences, factory.getStringPref("ide-support.send-time", null));
    addIfPresent(preferences, factory.getBooleanPref("ide-support.send-result", null));
    addIfPresent(preferences, factory.getStringPref("ide-support.issue", null));
    addIfPresent(preferences, factory.getIntegerPref("ide-support.zip-size-kb", null));
    addIfPresent(preferences, factory.getIntegerPref("ide-support.total-usage-count", null));
    return preferences;
  }

  public static void notifyStatsSentSuccessfully(Preferences preferences)
  {
    // Removes the same nine keys that getRemovableProperties lists, so the two lists must be
    // changed together.
    preferences.remove("nps.showing-count");
    preferences.remove("nps.time-submitted");
    preferences.remove("nps.notification.shown");
    preferences.remove("nps.score");
    preferences.remove("nps.showing-time");
    preferences.remove("ide-support.send-time");
    preferences.remove("ide-support.send-result");
    preferences.remove("ide-support.issue");
    preferences.remove("ide-support.zip-size-kb");
  }

  /**
   * The keys that notifyStatsSentSuccessfully removes, for callers that clear them together after a
   * stats message was sent.
   */
  public static List<String> getRemovableProperties() {
    return Arrays.asList("nps.showing-count", "nps.time-submitted", "nps.notification.shown", "nps.score", "nps.showing-time",
        "ide-support.send-time", "ide-support.send-result", "ide-support.issue", "ide-support.zip-size-kb");
  }

  /**
   * The adapter's own key becomes the map key, so the map keys match the preference names.
   */
  private static void addIfPresent(Map<String, Object> dest, PreferencesAdapter pref) {
    if (pref.isPresent())
      addValue(dest, pref.getKey(), pref.getValue());
  }

  private static void addValue(Map<String, Object> dest, String name, Object value)
  {
    dest.put(name, value);
  }
}

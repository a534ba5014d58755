/*
 * Builds the statistics map for NPS survey and IDE-support feedback from stored preferences, and
 * removes those preferences once a send succeeds. getStats reads typed values through the adapters
 * from PreferenceAdapterFactory. NPS entries are added only when the shown flag is true and a
 * submit time exists, while each IDE-support entry is added on its own whenever it is stored.
 * copyNpsProperties builds a ReportMessage.ValueCollection from the same NPS keys and fills in
 * defaults for missing ones.
 */
package org.zeroturnaround.javarebel.reporting;


import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.javarebel.preferences.util.PreferenceAdapterFactory;
import org.zeroturnaround.javarebel.preferences.util.PreferencesAdapter;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.StatisticsMessage;

public class RemoteStatsUtil {
  /**
   * Collect stats from preferences into a map.
   */
  public static Map getStats(PreferenceAdapterFactory prefsAdapter) {
    Map map = new HashMap();

    // --- NPS related stats ---
    boolean npsIsShown = (Boolean) prefsAdapter.getBooleanPref("nps.notification.shown", false).getValue();
    if (npsIsShown) {
      // If NPS was not shown then no stats added (even if some values were saved in conf by mistake)
      addValue(map, "nps.notification.shown", npsIsShown);
      // Score, showing time and showing count are reported only when a submit time exists. The
      // time is sent as a UTC string, not as the raw long.
      LongPreference npsTime = prefsAdapter.getLongPref("nps.time-submitted", Long.valueOf(0L));
      if (npsTime.isPresent()) {
        addValue(map, "nps.time-submitted", StatisticsMessage.toUtcTimeString((Long)npsTime.getValue()));
        addIfPresent(map, prefsAdapter.getIntegerPref("nps.score", Integer.valueOf(-1)));
        addIfPresent(map, prefsAdapter.getIntegerPref("nps.showing-time", Integer.valueOf(-1)));
        addIfPresent(map, prefsAdapter.getIntegerPref("nps.showing-count", Integer.valueOf(-1)));
      }
    }
    // --- IDE feedback related stats  ---
    addIfPresent(map, prefsAdapter.getStringPref("ide-support.send-time", null));
    addIfPresent(map, prefsAdapter.getBooleanPref("ide-support.send-result", null));
    addIfPresent(map, prefsAdapter.getStringPref("ide-support.issue", null));
    addIfPresent(map, prefsAdapter.getIntegerPref("ide-support.zip-size-kb", null));
    addIfPresent(map, prefsAdapter.getIntegerPref("ide-support.total-usage-count", null));
    return map;
  }

  /**
   * Called when stats was sent successfully. Reset preferences.
   */
  public static void notifyStatsSentSuccessfully(Preferences prefs) {
    // Clears the NPS keys and the IDE-support send time, result, issue and zip size, so getStats
    // does not report these values again.
    prefs.remove("nps.showing-count");
    prefs.remove("nps.time-submitted");
    prefs.remove("nps.notification.shown");
    prefs.remove("nps.score");
    prefs.remove("nps.showing-time");
    prefs.remove("ide-support.send-time");
    prefs.remove("ide-support.send-result");
    prefs.remove("ide-support.issue");
    prefs.remove("ide-support.zip-size-kb");
  }
  
  /**
   * Adds the key and typed value of the adapter only when isPresent reports a stored value.
   */
  private static void addIfPresent(Map props, PreferencesAdapter pref) {
    if (pref.isPresent()) {
      addValue(props, pref.getKey(), pref.getValue());
    }
  }

  private static void addValue(Map props, String name, Object value) {
    props.put(name, value);
  }
  
  
  /**
   * Collect NPS-related properties into a value collection.
   */
  static ReportMessage.ValueCollection copyNpsProperties(Preferences prefs) {
    ReportMessage.ValueCollection valueCollection = new ReportMessage.ValueCollection();
    // Unlike getStats, which leaves missing values out, this fills a missing score, showing time
    // or showing count with "-1".
    valueCollection.add("nps.showing-time", prefs.get("nps.showing-time", "-1"));
    valueCollection.add("nps.score", prefs.get("nps.score", "-1"));
    valueCollection.add("nps.showing-count", prefs.get("nps.showing-count", "-1"));
    
    // A missing time is parsed from "0". A stored value that is not a decimal long makes
    // Long.parseLong throw NumberFormatException.
    valueCollection.add("nps.time-submitted", StatisticsMessage.toUtcTimeString(Long.parseLong(prefs.get("nps.time-submitted", "0"))));
    return valueCollection;
  }
  
}

/*
 * Collects Spring bean and WebFlux route counters into preferences as they are reported, and lets
 * the reporting code read and later clear them. itemAdded parses each value as an int and merges
 * it with the stored value: the two bean-count keys keep the maximum and every other key
 * accumulates a sum. getSpringStats and notifyStatsSentSuccessfully use the same eight keys.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import com.talnolio.jrebel.bundled.org.slf4j.Logger;
import com.talnolio.jrebel.bundled.org.slf4j.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.StatisticsCollector$ItemAddedListener;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.PreferencesReaderUtil;

public class SpringStatsListener implements StatisticsCollector$ItemAddedListener {

 private static final String SINGLETON_COUNT_KEY = "frameworks.spring-beans.count-singleton";
 private static final String SINGLETON_RELOAD_KEY = "frameworks.spring-beans.count-singleton-reloaded";
 private static final String SINGLETON_RECONFIGURED_KEY = "frameworks.spring-beans.count-singleton-reconfigured";
 private static final String NON_SINGLETON_COUNT_KEY = "frameworks.spring-beans.count-non-singleton";
 private static final String NON_SINGLETON_RELOAD_KEY = "frameworks.spring-beans.count-non-singleton-reloaded";
 private static final String NON_SINGLETON_RECONFIGURED_KEY = "frameworks.spring-beans.count-non-singleton-reconfigured";
 private static final String REGISTER_BEAN_KEY = "frameworks.spring-beans.count-registerBean";
 private static final String REGISTER_ROUTE_KEY = "frameworks.spring-webflux.count-RouterFunctions-route";

 private static final Logger log = LoggerFactory.getLogger("Metrics-Spring");

 private final Preferences prefs;

  public SpringStatsListener(Preferences prefs) {
   this.prefs = prefs;
  }

 public void itemAdded(String key, String value) {

  // A key outside the "frameworks.spring-" prefix is logged and dropped without touching
  // preferences.
  if (!key.startsWith("frameworks." + "spring-")) {
   log.error("Invalid key in SpringStatsListener: " + key + " with value: " + value);
   return;
  }

  // A non-numeric value throws NumberFormatException here, before anything is written; stored
  // values are parsed the same way in getOldValue.
  int inc = Integer.parseInt(value);
  int oldValue = getOldValue(key);

  // Example: with 5 stored, a count value of 3 is ignored, while a reload value of 3 stores 8.
  if (key.equals(SINGLETON_COUNT_KEY) || key.equals(NON_SINGLETON_COUNT_KEY)) {
   // Singleton and non-singleton bean counts keep only the maximum value seen.
   if (oldValue > inc) {
    return;
   }
  } else {
   // Add increment to any other stats
   inc += oldValue;
  }

  // A result of zero or below is not written, so any stored value stays unchanged; for example, a
  // first count of 0 leaves the key absent, and a sum that overflows to a negative number is
  // dropped.
  if (inc > 0) {
   prefs.put(key, Integer.toString(inc));
  }
 }

 private int getOldValue(String key) {
  String oldValueStr = prefs.get(key);
  // A missing key counts as 0.
  return oldValueStr == null ? 0 : Integer.parseInt(oldValueStr);
 }

 public String getType() {
   return "spring-metrics";
 }

 public static void notifyStatsSentSuccessfully(Preferences preferences) {
     // This list must match the one in getSpringStats so that every key that is reported is also
     // cleared.
     String[] keys = new String[]{
             SINGLETON_COUNT_KEY, SINGLETON_RELOAD_KEY, SINGLETON_RECONFIGURED_KEY,
             NON_SINGLETON_COUNT_KEY, NON_SINGLETON_RELOAD_KEY, NON_SINGLETON_RECONFIGURED_KEY,
             REGISTER_BEAN_KEY, REGISTER_ROUTE_KEY
     };
     PreferencesReaderUtil.clearKeys(preferences, keys);
 }

 public static Map<String, String> getSpringStats(Preferences preferences) {
     HashMap<String, String> map = new HashMap<>();
     String[] keys = new String[]{
             SINGLETON_COUNT_KEY, SINGLETON_RELOAD_KEY, SINGLETON_RECONFIGURED_KEY,
             NON_SINGLETON_COUNT_KEY, NON_SINGLETON_RELOAD_KEY, NON_SINGLETON_RECONFIGURED_KEY,
             REGISTER_BEAN_KEY, REGISTER_ROUTE_KEY
     };
     PreferencesReaderUtil.fillMapIfAnyPresent(map, preferences, keys);
     return map;
 }
}

/*
 * Accumulates Spring bean and WebFlux route counters, delivered through StatisticsCollector's
 * item-added callback, in a Preferences store. itemAdded merges each incoming value with the
 * stored one, getSpringStats reads the eight counter keys into a map, and
 * notifyStatsSentSuccessfully clears the same eight keys so counting starts again.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.PreferencesReaderUtil;

public class SpringStatsListener implements StatisticsCollector.ItemAddedListener {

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

  @Override
  public void itemAdded(String key, String value) {
    // Only keys with the frameworks.spring- prefix are handled; any other key is logged and
    // dropped without touching preferences.
    if (!key.startsWith("frameworks.spring-")) {
      log.error("Invalid key in SpringStatsListener: " + key + " with value: " + value);
      return;
    }
    // Integer.parseInt throws NumberFormatException on a non-numeric value, and getOldValue does
    // the same for a stored value; nothing here catches it, so the exception reaches the caller.
    int newValue = Integer.parseInt(value);
    int old = getOldValue(key);

    // Example: with count-singleton stored as 10, a new 7 leaves 10 and a new 12 stores 12; with
    // count-singleton-reloaded stored as 3, a new 2 stores 5.
    if (key.equals(SINGLETON_COUNT_KEY) || key.equals(NON_SINGLETON_COUNT_KEY)) {
      // Singleton and non-singleton counts are totals; a value lower than the stored one is ignored.
      if(old > newValue) {
        return;
      }
    }
    else {
      // Other keys are deltas, so add them to the stored value
      newValue += old;
    }
    // A result of zero or below is not written, so the previously stored value, if any, stays in
    // place rather than being reset.
    if (newValue > 0) { // only store positive counts
      prefs.put(key, Integer.toString(newValue));
    }
  }

  /*
  If there is no old value, it just means no values in this key
   */
  private int getOldValue(String key) {
    String value = prefs.get(key);
    if (value == null) {
      return 0;
    }
    return Integer.parseInt(value);
  }

  @Override
  public String getType() {
    return "spring-metrics";
  }

  /**
   * A key added to the counter set must be listed both here and in getSpringStats, or it would
   * never be cleared or never be reported.
   */
  public static void notifyStatsSentSuccessfully(Preferences preferences) {
    PreferencesReaderUtil.clearKeys(
      preferences,
      SINGLETON_COUNT_KEY,
      SINGLETON_RELOAD_KEY,
      SINGLETON_RECONFIGURED_KEY,
      NON_SINGLETON_COUNT_KEY,
      NON_SINGLETON_RELOAD_KEY,
      NON_SINGLETON_RECONFIGURED_KEY,
      REGISTER_BEAN_KEY,
      REGISTER_ROUTE_KEY
    );
  }
  public static Map<String, String> getSpringStats(Preferences preferences) {
    // A new HashMap is built on each call, so callers may change the result without affecting
    // preferences.
    Map<String, String> map = new HashMap<>();
    PreferencesReaderUtil.fillMapIfAnyPresent(
      map,
      preferences,
      SINGLETON_COUNT_KEY,
      SINGLETON_RELOAD_KEY,
      SINGLETON_RECONFIGURED_KEY,
      NON_SINGLETON_COUNT_KEY,
      NON_SINGLETON_RELOAD_KEY,
      NON_SINGLETON_RECONFIGURED_KEY,
      REGISTER_BEAN_KEY,
      REGISTER_ROUTE_KEY

    );
    return map;
  }
}

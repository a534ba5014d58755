/*
 * Receives Spring metric name-value pairs from the statistics collector and folds them into
 * preferences, one PreferencesTransaction per call. Each entry becomes an update operator: the two
 * bean count keys keep a maximum via MaxOperator, and every other key is summed via
 * IncrementOperator. The static helpers expose the same eight keys for removal and for reading
 * back into a map.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import com.talnolio.jrebel.bundled.org.slf4j.Logger;
import com.talnolio.jrebel.bundled.org.slf4j.LoggerFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.StatisticsCollector$BulkItemAddedListener;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;
import org.zeroturnaround.javarebel.reporting.PreferencesReaderUtil;

/**
 * Handles metrics that are sent by the spring integration and stores them in preferences.
 * Bean counts keep their maximum value, other counters are summed up.
 */
public class SpringStatsListener implements StatisticsCollector$BulkItemAddedListener {

  /**
   * Only this key and NON_SINGLETON_COUNT_KEY are kept as maxima; the other six are running
   * totals.
   */
  private static final String SINGLETON_COUNT_KEY = "frameworks.spring-beans.count-singleton";
  private static final String SINGLETON_RELOAD_KEY = "frameworks.spring-beans.count-singleton-reloaded";
  private static final String SINGLETON_RECONFIGURED_KEY = "frameworks.spring-beans.count-singleton-reconfigured";
  private static final String NON_SINGLETON_COUNT_KEY = "frameworks.spring-beans.count-non-singleton";
  private static final String NON_SINGLETON_RELOAD_KEY = "frameworks.spring-beans.count-non-singleton-reloaded";
  private static final String NON_SINGLETON_RECONFIGURED_KEY = "frameworks.spring-beans.count-non-singleton-reconfigured";
  private static final String REGISTER_BEAN_KEY   = "frameworks.spring-beans.count-registerBean";
  private static final String REGISTER_ROUTE_KEY = "frameworks.spring-webflux.count-RouterFunctions-route";

  private final static Logger log = LoggerFactory.getLogger("Metrics-Spring");

  /**
   * Store against which every transaction built in itemsAdded is run.
   */
  private final Preferences prefs;

  public SpringStatsListener(Preferences prefs) {
    this.prefs = prefs;
  }

  @Override
  public void itemAdded(String name, String amount) {
    // Routes a single item through itemsAdded so both paths share the same validation and
    // transaction.
    itemsAdded(Collections.singletonMap(name, amount));
  }

  @Override
  public void itemsAdded(final Map<String, String> items) {
    PreferencesTransaction transaction = new PreferencesTransaction();

    // All updates are collected first and applied by prefs.run at the end, so an early return or
    // exception leaves the store untouched by this call.
    for (Map.Entry<String, String> entry : items.entrySet()) {
      String key = entry.getKey();
      if (!key.startsWith("frameworks.spring-")) {
        log.error("Invalid key in SpringStatsListener: " + key + " with value: " + entry.getValue());
        // Returning here drops the whole batch, including entries already added to the
        // transaction, because prefs.run is never reached.
        return;
      }

      // A non-integer value throws NumberFormatException out of this method, and as above nothing
      // from the batch is saved.
      int value = Integer.parseInt(entry.getValue());

      // bean counts keep the maximum, all other counters are incremented
      if (key.equals(SINGLETON_COUNT_KEY) || key.equals(NON_SINGLETON_COUNT_KEY)) {
        // A stored count-singleton of "40" with a new 35 keeps "40", while a stored reload count
        // of "2" with 1 becomes "3".
        transaction.updateString(key, new SpringStatsListener$MaxOperator(value));
      } else {
        transaction.updateString(key, new SpringStatsListener$IncrementOperator(value));
      }
    }

    prefs.run(transaction);
  }

  @Override
  public String getType() {
    return "spring-metrics";
  }

  /**
   * Lists the same eight keys that getSpringStats reads; keep both lists in step when adding a
   * key.
   */
  public static List<String> getRemovableProperties() {
    return Arrays.asList(
      SINGLETON_COUNT_KEY, SINGLETON_RELOAD_KEY, SINGLETON_RECONFIGURED_KEY,
      NON_SINGLETON_COUNT_KEY, NON_SINGLETON_RELOAD_KEY, NON_SINGLETON_RECONFIGURED_KEY,
      REGISTER_BEAN_KEY, REGISTER_ROUTE_KEY
    );
  }

  public static Map<String, String> getSpringStats(Preferences prefs) {
    // A new map is built on each call; which keys end up in it is left to
    // PreferencesReaderUtil.fillMapIfAnyPresent.
    Map<String, String> result = new HashMap<String, String>();
    PreferencesReaderUtil.fillMapIfAnyPresent(result, prefs,
      SINGLETON_COUNT_KEY, SINGLETON_RELOAD_KEY, SINGLETON_RECONFIGURED_KEY,
      NON_SINGLETON_COUNT_KEY, NON_SINGLETON_RELOAD_KEY, NON_SINGLETON_RECONFIGURED_KEY,
      REGISTER_BEAN_KEY, REGISTER_ROUTE_KEY);
    return result;
  }
}

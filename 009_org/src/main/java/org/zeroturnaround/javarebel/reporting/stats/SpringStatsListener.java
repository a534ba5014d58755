/*
 * Folds batches of Spring framework counters into preferences inside one transaction and reads
 * them back for reporting. Singleton and non-singleton bean counts keep the highest value
 * reported. Every other accepted frameworks.spring- key is added to its running total. Single
 * items are wrapped as a one-entry batch, so both entry points share the same transaction logic.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;
import org.zeroturnaround.javarebel.reporting.PreferencesReaderUtil;

public class SpringStatsListener implements StatisticsCollector.BulkItemAddedListener {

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
    itemsAdded(Collections.singletonMap(key, value));
  }

  @Override
  public void itemsAdded(Map<String, String> items) {

    // Updates are only queued in tx. Nothing reaches the preferences until prefs.run at the end.
    PreferencesTransaction tx = new PreferencesTransaction();
    for (Map.Entry<String, String> entry : items.entrySet()) {
      String key = entry.getKey();
      // A key outside the Spring namespace ends the whole batch: returning before prefs.run
      // discards the entries already queued for this call.
      if (!key.startsWith("frameworks.spring-")) {
        log.error("Invalid key in SpringStatsListener: " + key + " with value: " + entry.getValue());
        return;
      }

      // A non-numeric value throws NumberFormatException out of the method, which likewise happens
      // before anything is written.
      int newValue = Integer.parseInt(entry.getValue());
      // Bean counts are snapshots, so the maximum is kept: a stored 40 with a new 35 stays 40. The
      // remaining keys are deltas: a stored 3 plus a new 2 gives 5.
      if (key.equals(SINGLETON_COUNT_KEY) || key.equals(NON_SINGLETON_COUNT_KEY)) {
        tx.updateString(key, new MaxOperator(newValue));
      } else {
        tx.updateString(key, new IncrementOperator(newValue));
      }
    }

    prefs.run(tx);
  }

  /**
   * Keeps the larger of the stored and new values. When nothing is stored, the new value is
   * written as is.
   */
  private static class MaxOperator implements PreferencesTransaction.UnaryOperator<String> {
    private final int value;

    public MaxOperator(int value) {
      this.value = value;
    }

    @Override
    public String apply(String oldValue) {
      if (oldValue == null) {
        return String.valueOf(value);
      }

      // A stored value that is not an integer throws NumberFormatException here, inside the
      // transaction.
      int oldValueInt = Integer.parseInt(oldValue);
      return String.valueOf(Math.max(oldValueInt, value));
    }
  }

  /**
   * Adds the new value to the stored total, or starts the total at the new value when nothing is
   * stored.
   */
  private static class IncrementOperator implements PreferencesTransaction.UnaryOperator<String> {
    private final int value;

    public IncrementOperator(int value) {
      this.value = value;
    }

    @Override
    public String apply(String oldValue) {
      if (oldValue == null) {
        return String.valueOf(value);
      }

      int oldValueInt = Integer.parseInt(oldValue);
      // The int sum wraps around on overflow without any error.
      return String.valueOf(oldValueInt + value);
    }
  }

  @Override
  public String getType() {
    return "spring-metrics";
  }

  /**
   * Lists the eight named keys. Other frameworks.spring- keys that itemsAdded accepts and
   * increments are not included.
   */
  public static List<String> getRemovableProperties() {
    return Arrays.asList(SINGLETON_COUNT_KEY, SINGLETON_RELOAD_KEY, SINGLETON_RECONFIGURED_KEY,
      NON_SINGLETON_COUNT_KEY, NON_SINGLETON_RELOAD_KEY, NON_SINGLETON_RECONFIGURED_KEY,
      REGISTER_BEAN_KEY, REGISTER_ROUTE_KEY
    );
  }

  /**
   * Reads only the same eight named keys, so any other accepted Spring key is never reported from
   * here.
   */
  public static Map<String, String> getSpringStats(Preferences preferences){
    Map<String, String> map = new HashMap<String, String>();
    PreferencesReaderUtil.fillMapIfAnyPresent(map, preferences, SINGLETON_COUNT_KEY, SINGLETON_RELOAD_KEY,
      SINGLETON_RECONFIGURED_KEY, NON_SINGLETON_COUNT_KEY, NON_SINGLETON_RELOAD_KEY, NON_SINGLETON_RECONFIGURED_KEY,
      REGISTER_BEAN_KEY, REGISTER_ROUTE_KEY);
    return map;
  }
}

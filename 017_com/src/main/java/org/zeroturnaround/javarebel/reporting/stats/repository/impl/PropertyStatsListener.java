/*
 * Stores each reported property under the current day, with colons in key and value turned into
 * underscores, and commits only when the stored value changes.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import java.util.Map;

import org.zeroturnaround.javarebel.StatisticsCollector;

class PropertyStatsListener implements StatisticsCollector.ItemAddedListener {

  final RepositoryMetricsStatistics outer;

  PropertyStatsListener (RepositoryMetricsStatistics outer) {
    this.outer = outer;
  }

  public void itemAdded (String key, String value) {
    key = key.replace(':', '_');
    value = value.replace(':', '_');
    Map dailyProperties = outer.repository.getDailyProperties(outer.time.getCurrentDayId());
    String currentValue = (String) dailyProperties.get(key);
    // Example: reporting the same value twice commits once; the map returned by the repository is
    // changed in place.
    if (currentValue == null || !value.equals(currentValue)) {
      dailyProperties.put(key, value);
      outer.flush();
    }
  }

  public String getType () {
    return "property";
  }

}

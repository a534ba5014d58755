/*
 * Forwards each "property" statistics item to RedeployStats.writePropertyLine as a key and value
 * pair.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import org.zeroturnaround.javarebel.StatisticsCollector;

class RedeployStats$PropertyStatsListener implements StatisticsCollector.ItemAddedListener {
  final RedeployStats stats;

  RedeployStats$PropertyStatsListener(RedeployStats stats) {
    this.stats = stats;
  }

  public void itemAdded(String key, String value) {
    // Colons in both key and value become underscores before writing, so "a:b" becomes "a_b".
    key = key.replace(':', '_');
    value = value.replace(':', '_');
    stats.writePropertyLine(key, value);
  }

  public String getType() {
    return "property";
  }
}

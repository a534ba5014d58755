/*
 * Counts each added statistic item as a reloadable class on the shared RedeployStats, ignoring the
 * context and value it is given.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import org.zeroturnaround.javarebel.StatisticsCollector;

class AppSizeStatsListener implements StatisticsCollector.ItemAddedListener {

  final RedeployStats stats;

  AppSizeStatsListener(RedeployStats stats) {
    this.stats = stats;
  }

  public void itemAdded(String context, String value) {
    stats.reloadableClasses++;
    // Stamps when the count last grew.
    stats.reloadableClassesTimestamp = System.currentTimeMillis();
  }

  public String getType() {
    return "app-size";
  }

}

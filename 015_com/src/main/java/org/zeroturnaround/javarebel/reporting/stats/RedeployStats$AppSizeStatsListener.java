/*
 * Counts items reported under type "app-size": each one increments the reloadableClasses counter
 * of the wrapped RedeployStats and stamps it with the current time, ignoring key and value.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import org.zeroturnaround.javarebel.StatisticsCollector;

class RedeployStats$AppSizeStatsListener implements StatisticsCollector.ItemAddedListener {
    final RedeployStats stats;

    RedeployStats$AppSizeStatsListener(RedeployStats stats) {
      this.stats = stats;
    }

    public void itemAdded(String key, String value) {
      stats.reloadableClasses++;      
      stats.reloadableClassesTimestamp = System.currentTimeMillis();
    }

    public String getType() {
      return "app-size";
    }
  }

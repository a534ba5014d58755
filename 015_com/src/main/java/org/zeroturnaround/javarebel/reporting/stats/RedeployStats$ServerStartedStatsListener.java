/*
 * Writes the server running line on the first "server" statistics item, then unregisters itself
 * from the global collector.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;

class RedeployStats$ServerStartedStatsListener implements StatisticsCollector.ItemAddedListener {
    final RedeployStats stats;

    RedeployStats$ServerStartedStatsListener(RedeployStats stats) {
      this.stats = stats;
    }

    public void itemAdded(String id, String value) {
      // Elapsed time since stats.startupTime is divided by 1000 and truncated, with a floor of 1,
      // so 3700 elapsed gives 3.
      stats.writeServerRunningLine(Math.max(
              (long)(System.currentTimeMillis() - stats.startupTime + 0.5) / 1000, 1));
      // Once removed, later server items write nothing.
      StatisticsCollectorFactory.getInstance().removeItemAddedListener(this);
      stats.lastAppSizeSavedTimestamp = 1;
    }

    public String getType() {
      return "server";
    }
}

package org.zeroturnaround.javarebel.reporting.stats;

import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;

class RedeployStats$ServerStartedStatsListener implements StatisticsCollector.ItemAddedListener {
    final RedeployStats this$0;

    RedeployStats$ServerStartedStatsListener(RedeployStats stats) {
      this.this$0 = stats;
    }

    /**
     * Runs only once: it writes uptime in whole seconds (at least 1), unregisters itself, and sets
     * lastAppSizeSavedTimestamp to 1, ending updateAppInfo's five-minute wait.
     */
    public void itemAdded(String id, String value) {
      this$0.writeServerRunningLine(Math.max(
              (long)(System.currentTimeMillis() - this$0.startupTime + 0.5) / 1000, 1));
      StatisticsCollectorFactory.getInstance().removeItemAddedListener(this);
      this$0.lastAppSizeSavedTimestamp = 1;
    }

    public String getType() {
      return "server";
    }
}

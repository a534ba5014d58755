/*
 * When a server-started item arrives, writes the server's startup time in seconds, measured from
 * RedeployStats.startupTime, then unregisters itself and flags application size as ready to be
 * saved.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;

class ServerStartedStatsListener implements StatisticsCollector.ItemAddedListener {

  final RedeployStats stats;

  ServerStartedStatsListener(RedeployStats stats) {
    this.stats = stats;
  }

  public void itemAdded(String context, String value) {
    long timeTook;
    timeTook = (long) ((System.currentTimeMillis() - stats.startupTime) + 0.5);
    // Whole seconds, at least 1: 4700 ms gives 4.
    timeTook = Math.max(timeTook / 1000, 1);
    stats.writeServerRunningLine(timeTook);
    // Unregistering stops any later item from writing a second server line.
    StatisticsCollectorFactory.getInstance().removeItemAddedListener(this);
    // Server is up, so application info may now be saved
    stats.lastAppSizeSavedTimestamp = 1;
  }

  public String getType() {
    return "server";
  }

}

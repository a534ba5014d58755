/*
 * Turns each "module" statistics item into a running line on the wrapped RedeployStats.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import org.zeroturnaround.javarebel.StatisticsCollector;

class RedeployStats$ModuleDeployStatsListener implements StatisticsCollector.ItemAddedListener {
  final RedeployStats stats;

  RedeployStats$ModuleDeployStatsListener(RedeployStats stats) {
    this.stats = stats;
  }

  public void itemAdded(String id, String value) {
    String[] parts = value.split(":");
    // The value must read "flag:number", because without a colon parts[1] throws. For example,
    // "true:2999" writes flag true and 2999/1000 = 2, and any result below 1 becomes 1.
    stats.writeRunningLine(id.replace(':', '_'), "true".equals(parts[0]),
                            Math.max((long)(Long.parseLong(parts[1]) + 0.5) / 1000, 1));
  }

  public String getType() {
    return "module";
  }
}

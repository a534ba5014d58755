/*
 * Turns each module deploy item, whose value reads "flag:milliseconds", into a running line on
 * RedeployStats with the success flag and the duration in whole seconds.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import org.zeroturnaround.javarebel.StatisticsCollector;

class ModuleDeployStatsListener implements StatisticsCollector.ItemAddedListener {

  final RedeployStats stats;

  ModuleDeployStatsListener(RedeployStats stats) {
    this.stats = stats;
  }

  public void itemAdded(String contextPath, String value) {
    contextPath = contextPath.replace(':', '_');
    String[] vals = value.split(":");
    boolean success = "true".equals(vals[0]);
    long timeTook = (long) (Long.parseLong(vals[1]) + 0.5);
    // Whole seconds, at least 1: 2500 ms gives 2, and 300 ms gives 1.
    timeTook = Math.max(timeTook / 1000, 1);
    stats.writeRunningLine(contextPath, success, timeTook);
  }

  public String getType() {
    return "module";
  }
}

/*
 * Turns each module deploy event into the current day's deploy count and time totals, keeps
 * per-module load times in the owner's shared map, and commits after every event.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.reporting.stats.repository.DailyFieldId;

class ModuleDeployStatsListener implements StatisticsCollector.ItemAddedListener {

  final RepositoryMetricsStatistics outer;

  ModuleDeployStatsListener (RepositoryMetricsStatistics outer) {
    this.outer = outer;
  }

  public void itemAdded (String key, String value) {
    // value has the form "<flag>:<load time>"
    String[] parts = value.split(":");
    // Example: "true:1500" gives flag true and 1500 ms, and "false:0" is raised to 1 ms; a value
    // without a colon or with a non-numeric time throws.
    long loadtime = Math.max(Long.parseLong(parts[1]), 1);

    long currentDayId = outer.time.getCurrentDayId();

    outer.repository.incrementDailyField(currentDayId, DailyFieldId.DEPLOY_COUNT, 1);
    outer.repository.incrementDailyField(currentDayId, DailyFieldId.TOTAL_DEPLOY_TIME, loadtime);

    ModuleInfo info = outer.getModuleInfo(key.replace(':', '_'));
    // A module with no recorded load also adds its time to the startup total that
    // ServerStartedStatsListener feeds; loadCount is read before addLoadtime records this deploy.
    if (info.loadCount == 0) {
      outer.repository.incrementDailyField(currentDayId, DailyFieldId.TOTAL_STARTUP_TIME, loadtime);
    }

    info.addLoadtime("true".equals(parts[0]), loadtime);

    outer.flush();
  }

  public String getType () {
    return "module";
  }

}

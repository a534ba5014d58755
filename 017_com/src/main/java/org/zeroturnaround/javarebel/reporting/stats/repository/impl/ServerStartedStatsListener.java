/*
 * Records a server start by putting the time from this listener's construction to the event into
 * the day's tracked startup count and total, and into the null-key restart entry that
 * DailyImpl.getDevelopmentPattern reads.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.reporting.stats.repository.DailyFieldId;

class ServerStartedStatsListener implements StatisticsCollector.ItemAddedListener {

  private final long startupTime;

  final RepositoryMetricsStatistics outer;

  ServerStartedStatsListener (RepositoryMetricsStatistics outer) {
    this.outer = outer;
    this.startupTime = System.currentTimeMillis();
  }

  public void itemAdded (String key, String value) {
    // Shadows the field and holds milliseconds since construction, so a listener created later in
    // startup reports less time.
    long startupTime = System.currentTimeMillis() - this.startupTime;
    long currentDayId = outer.time.getCurrentDayId();

    outer.repository.incrementDailyField(currentDayId, DailyFieldId.TRACKED_STARTUP_COUNT, 1);
    outer.repository.incrementDailyField(currentDayId, DailyFieldId.TOTAL_STARTUP_TIME, startupTime);

    // server restarts are kept under the null key
    ModuleInfo info = outer.getModuleInfo(null);
    info.addLoadtime(false, startupTime);

    outer.flush();
  }

  public String getType () {
    return "server";
  }

}

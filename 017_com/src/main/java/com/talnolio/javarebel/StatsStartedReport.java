/*
 * IDENTIFY report named stats that carries the optional griffinCoreUsed version plus started=true.
 */
package com.talnolio.javarebel;

public class StatsStartedReport extends GriffinStatsReport {

  public StatsStartedReport(License session) {
    super(session);
  }

  public String getName() {
    return "stats";
  }

  protected void populate() {
    super.populate();
    put("started", String.valueOf(Boolean.TRUE));
  }
}

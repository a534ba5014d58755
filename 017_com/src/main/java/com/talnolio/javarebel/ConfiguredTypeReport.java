/*
 * Statistics report named configured that adds the given type and, when monitored, monitored=true;
 * its category stays TRACK, inherited from StatisticsReport.
 */
package com.talnolio.javarebel;

public class ConfiguredTypeReport extends StatisticsReport {

  private final String type;
  private final boolean monitored;

  public ConfiguredTypeReport(License session, String type, boolean monitored) {
    super(session);
    this.type = type;
    this.monitored = monitored;
  }

  public String getName() {
    return "configured";
  }

  protected void populate() {
    super.populate();
    put("type", type);
    if (monitored) {
      put("monitored", String.valueOf(Boolean.TRUE));
    }
  }
}

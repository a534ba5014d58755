/*
 * StatisticsReport sent under the name stats with only the inherited TRACK fields.
 */
package com.talnolio.javarebel;

public class StatsReport extends StatisticsReport {

  public StatsReport(License session) {
    super(session);
  }

  public String getName() {
    return "stats";
  }
}

/*
 * IDENTIFY report named reload that carries every StatisticsReport field plus reloaded=true.
 */
package com.talnolio.javarebel;

public class ReloadReport extends StatsReport {

  public ReloadReport(License session) {
    super(session);
  }

  public String getName() {
    return "reload";
  }

  protected void populate() {
    // The statistics fields are filled before reloaded is added.
    super.populate();
    put("reloaded", String.valueOf(Boolean.TRUE));
  }

  public MessageType getCategory() {
    return MessageType.IDENTIFY;
  }
}

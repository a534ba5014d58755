/*
 * Report sent under IDENTIFY with the name configured; it carries every StatisticsReport field
 * plus configured=true.
 */
package com.talnolio.javarebel;

public class ConfiguredReport extends StatsReport {

  private final boolean monitored;

  public ConfiguredReport(License session, boolean monitored) {
    super(session);
    this.monitored = monitored;
  }

  public String getName() {
    return "configured";
  }

  protected void populate() {
    super.populate();
    put("configured", String.valueOf(Boolean.TRUE));
    // A report that is not monitored omits the key rather than sending false.
    if (monitored) {
      put("monitored", String.valueOf(Boolean.TRUE));
    }
  }

  public MessageType getCategory() {
    return MessageType.IDENTIFY;
  }
}

/*
 * IDENTIFY report named startup with only startup-count; its populate does not call the inherited
 * one, so the statistics fields are not sent.
 */
package com.talnolio.javarebel;

public class StartupCountReport extends StatisticsReport {

  private long count;

  public StartupCountReport(License session, long count) {
    super(session);
    this.count = count;
  }

  public String getName() {
    return "startup";
  }

  protected void populate() {
    // Sent as decimal text, so a count of 42 becomes "42".
    put("startup-count", String.valueOf(count));
  }

  public MessageType getCategory() {
    return MessageType.IDENTIFY;
  }
}

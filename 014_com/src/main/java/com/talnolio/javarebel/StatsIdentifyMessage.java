/*
 * Identify message for the "stats" event that sends only "started" set to "true", without any of
 * the statistics properties.
 */
package com.talnolio.javarebel;

public class StatsIdentifyMessage extends BaseTrackingMessage {

  public StatsIdentifyMessage(LicenseInfo license) {
    super(license);
  }

  @Override
  public String getEvent() {
    return "stats";
  }

  @Override protected void buildProperties() {
    putProperty("started", String.valueOf(Boolean.TRUE));
  }

  @Override
  public MessageType getType() {
    return MessageType.IDENTIFY;
  }

}

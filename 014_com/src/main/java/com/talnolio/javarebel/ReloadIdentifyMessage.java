/*
 * Identify message for the "reload" event that sends everything StatsTrackMessage builds plus
 * "reloaded" set to "true".
 */
package com.talnolio.javarebel;

public class ReloadIdentifyMessage extends StatsTrackMessage {

  public ReloadIdentifyMessage(LicenseInfo license) {
    super(license);
  }

  @Override
  public String getEvent() {
    return "reload";
  }

  @Override protected void buildProperties() {
    super.buildProperties();
    putProperty("reloaded", String.valueOf(Boolean.TRUE));
  }

  @Override
  public MessageType getType() {
    return MessageType.IDENTIFY;
  }

}

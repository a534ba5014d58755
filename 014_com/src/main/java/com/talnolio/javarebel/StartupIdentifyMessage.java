/*
 * Identify message for "startup" whose buildProperties does not call super, so it sends only the
 * startup count and none of the inherited statistics.
 */
package com.talnolio.javarebel;

public class StartupIdentifyMessage extends StatisticsTrackMessage {
  private long startupCount;

  public StartupIdentifyMessage(LicenseInfo license, long startupCount) {
    super(license);
    this.startupCount = startupCount;
  }

  @Override
  public String getEvent() {
    return "startup";
  }

  @Override protected void buildProperties() {
    putProperty("startup-count", String.valueOf(startupCount));
  }

  @Override
  public MessageType getType() {
    return MessageType.IDENTIFY;
  }

}

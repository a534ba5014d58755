/*
 * Builds the "configured" statistics message. After the shared statistics fields it always sends
 * configured=true and the first-configured time as a UTC string, and it adds monitored=true only
 * when a directory is monitored.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing$SDKLicenseInfo;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

public class ConfiguredMessage extends StatisticsMessage {

  private final boolean isDirectoryMonitored;
  private final long first;

  public ConfiguredMessage(Licensing$SDKLicenseInfo info, long first, boolean isDirectoryMonitored,
      UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
    super("configured", MessageType.Configured, info, userMetadata, jRebelMetadata);
    this.isDirectoryMonitored = isDirectoryMonitored;
    this.first = first;
  }

  @Override
  protected void fillValues() {
    super.fillValues();
    addValue("configured", String.valueOf(Boolean.TRUE));
    // first goes through toUtcTimeString, which gives the yyyy-MM-dd'T'HH:mm:ss layout in UTC.
    addValue("configured.first-time", toUtcTimeString(first));
    // When no directory is monitored, the key is left out rather than sent as false.
    if (isDirectoryMonitored) {
      addValue("monitored", String.valueOf(Boolean.TRUE));
    }
  }
}

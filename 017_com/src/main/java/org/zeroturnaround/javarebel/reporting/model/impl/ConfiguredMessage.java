/*
 * Reports that the tool has been configured, as a Configured statistics message. loadValues merges
 * the parent StatisticsMessage values with a fixed "configured" flag, the first-time timestamp
 * formatted by toUtcTimeString, and a "monitored" flag.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage.ValueCollection;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class ConfiguredMessage extends StatisticsMessage {
  
  private final boolean isDirectoryMonitored;
  /**
   * The time passed as first, which is written out through toUtcTimeString as
   * "configured.first-time".
   */
  private final long first;
  
  public ConfiguredMessage(Licensing.SDKLicenseInfo info, long first, boolean isDirectoryMonitored, 
      UserMetadata userMetadata, JRebelMetadata jRebelMetadata, MetricsStatistics stats) {
    super(MessageType.Configured, info, userMetadata, jRebelMetadata, stats);
    this.isDirectoryMonitored = isDirectoryMonitored;
    this.first = first;
  }
  
  protected ValueCollection loadValues() {
    return ValueCollection.merge(new ValueCollection[] { super.loadValues(), configuredValues()});
  }

  private ValueCollection configuredValues() {
    ValueCollection result = new ValueCollection();
    
    result.add("configured", String.valueOf(Boolean.TRUE));
    result.add("configured.first-time", toUtcTimeString(first)); 
    
    // The "monitored" entry is added only when directory monitoring is on; otherwise it is left
    // out entirely, rather than being sent as false.
    if (isDirectoryMonitored)
      result.add("monitored", String.valueOf(Boolean.TRUE));     
    
    return result;
  }
  
}

/*
 * Builds a multicast report from the inherited statistics values merged with one extra entry that
 * holds a UTC time string.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage.ValueCollection;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class MulticastMessage extends StatisticsMessage {

  public MulticastMessage(SDKLicenseInfo info, UserMetadata userMetadata, JRebelMetadata jRebelMetadata, MetricsStatistics statistics) {
    super(MessageType.Multicast, info, userMetadata, jRebelMetadata, statistics);
  }

  /**
   * Base statistics plus the current multicast time
   */
  @Override
  protected ValueCollection loadValues() {
    return ValueCollection.merge(super.loadValues(), multicastValues());
  }

  private ValueCollection multicastValues() {
    ValueCollection values = new ValueCollection();
    // The time is read each time values are loaded, not when the message is constructed, so two
    // loads of the same message can carry different times.
    values.add("multicast", toUtcTimeString(System.currentTimeMillis()));
    return values;
  }
}

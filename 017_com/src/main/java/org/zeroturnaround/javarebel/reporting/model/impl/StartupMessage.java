/*
 * Builds a startup report from the inherited statistics values merged with the first startup time
 * and the total startup count, both supplied by the caller.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage.ValueCollection;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class StartupMessage extends StatisticsMessage {

  private final long first;
  private final long count;

  public StartupMessage(SDKLicenseInfo info, long first, long count,
      UserMetadata userMetadata, JRebelMetadata jRebelMetadata, MetricsStatistics statistics) {
    super(MessageType.Startup, info, userMetadata, jRebelMetadata, statistics);
    this.count = count;
    this.first = first;
  }

  @Override
  protected ValueCollection loadValues() {
    return ValueCollection.merge(super.loadValues(), startupValues());
  }

  private ValueCollection startupValues() {
    ValueCollection values = new ValueCollection();

    // first is formatted as a UTC time string with no check for zero, unlike the reload time.
    // count is sent as its decimal string, so 3 becomes "3".
    values.add("startup.first-time", toUtcTimeString(first));
    values.add("startup.count-total", String.valueOf(count));

    return values;
  }
}

/*
 * Marks a report message for discarding when it carries license info whose source is remoting.
 */
package org.zeroturnaround.javarebel.reporting;

import org.zeroturnaround.javarebel.reporting.ILicensing;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * Filters out all metrics sent with remoting licensing
 */
final class RemotingLicenseMetricsFilter implements MetricsFilter {

  @Override
  public boolean shouldDiscardMessage(ReportMessage message) {
    ILicensing.SDKLicenseInfo license = message.getLicenseInfo();

    // Messages without license info are kept.
    return (license != null) && license.isLicenseSourceRemoting();
  }

}

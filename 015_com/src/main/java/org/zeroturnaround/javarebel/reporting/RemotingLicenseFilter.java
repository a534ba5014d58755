/*
 * Drops report messages from metrics when their license info says the license source is remoting.
 */
package org.zeroturnaround.javarebel.reporting;

import org.zeroturnaround.javarebel.reporting.ILicensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

final class RemotingLicenseFilter implements MetricsFilter {
  @Override
  public boolean shouldDiscardMessage(ReportMessage message) {
    SDKLicenseInfo licenseInfo = message.getLicenseInfo();
    // A message with no license info is kept, not discarded.
    return licenseInfo != null && licenseInfo.isLicenseSourceRemoting();
  }
}

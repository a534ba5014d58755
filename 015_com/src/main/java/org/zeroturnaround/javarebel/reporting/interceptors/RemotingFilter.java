package org.zeroturnaround.javarebel.reporting.interceptors;

import org.zeroturnaround.javarebel.reporting.ILicensing;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * Outgoing messages can be filtered based on the license info contained within them.
 * This filter does not allow messages that have the license source being remoting to pass.
 */
public class RemotingFilter extends AbstractFilter {

  @Override
  protected boolean shouldDiscardMessage(ReportMessage message) {
    ILicensing.SDKLicenseInfo licenseInfo = message.getLicenseInfo();
    // Messages without license info pass. Only a license whose source is remoting is discarded.
    return (licenseInfo != null) && licenseInfo.isLicenseSourceRemoting();
  }
}

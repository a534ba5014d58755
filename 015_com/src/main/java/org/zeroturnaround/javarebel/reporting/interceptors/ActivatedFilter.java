package org.zeroturnaround.javarebel.reporting.interceptors;

import org.zeroturnaround.javarebel.reporting.ILicensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * Outgoing messages can be filtered based on the license info contained within them.
 * This filter only allows activated messages to pass.
 */
public class ActivatedFilter extends AbstractFilter {

  @Override
  protected boolean shouldDiscardMessage(ReportMessage message) {
    return ! shouldKeepMessage(message);
  }

  private boolean shouldKeepMessage(ReportMessage message) {
    // Register messages are never filtered.
    if (message.getType() == MessageType.Register) {
      return true;
    }

    ILicensing.SDKLicenseInfo licenseInfo = message.getLicenseInfo();
    // A message with no license info, or with an unlicensed one, is discarded. Any other license
    // type passes.
    return  (licenseInfo != null) && ( ! licenseInfo.isLicenseTypeUnlicensed() );
  }

}

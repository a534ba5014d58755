package org.zeroturnaround.eclipse.util;

import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

/** The licence state of the configured agent, as its licensing reports it now. */
public final class LicenseStatusProvider {

  private static final LicenseStatusProvider instance = new LicenseStatusProvider();

  public static LicenseStatusProvider getInstance() {
    return instance;
  }

  /** True only for a valid licence. */
  public boolean hasLicense() {
    return JRebel.getLicensing().getLicensingStatus().isValid();
  }

  /** The licence the licensing holds, valid or not; null when it holds none. */
  public Licensing.SDKLicenseInfo getLatestLicenseInfo() {
    LicensingStatus status = JRebel.getLicensing().getLicensingStatus();
    return status.license;
  }
}

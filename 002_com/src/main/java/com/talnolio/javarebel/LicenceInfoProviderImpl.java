package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.SDKLicenceInfoProvider;

/**
 * Provides info as SDKLicenseInfo about JRebel license.
 * This class is used by JRebel Metrics.
 */
class LicenceInfoProviderImpl implements SDKLicenceInfoProvider {

  /**
   * @return Current information about the JRebel license.
   *      If the license is not valid then returns info built from an empty license
   */
  @Override
  public SDKLicenseInfo getLicenceInfo() {
    LicenseInfo licenseInfo = LicensingManager.getLicense();
    // An invalid license is swapped for an empty one, so metrics never see the details of an
    // invalid license.
    if (!licenseInfo.isValid()) {
      licenseInfo = LicenseInfo.createEmpty();
    }
    return SDKLicensingImpl.toSDKLicenseInfo(licenseInfo);
  }
}

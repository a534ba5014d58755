/*
 * Holds an immutable pair of a License and its SDK license info, read through static accessors
 * rather than instance getters. The package-visible constructor ignores its LicenseTypeOrdinals
 * argument and delegates to the private one.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Licensing;

class LicenseHolder {

  private final License licenseSource;

  private final Licensing.SDKLicenseInfo licenseInfo;

  static Licensing.SDKLicenseInfo getLicenseInfo(LicenseHolder licenseHolder) {
    return licenseHolder.licenseInfo;
  }

  static License getLicenseSource(LicenseHolder licenseHolder) {
    return licenseHolder.licenseSource;
  }

  private LicenseHolder(License licenseSource, Licensing.SDKLicenseInfo licenseInfo) {
    this.licenseSource = licenseSource;
    this.licenseInfo = licenseInfo;
  }

  LicenseHolder(License licenseSource, Licensing.SDKLicenseInfo licenseInfo, LicenseTypeOrdinals ignored) {
    this(licenseSource, licenseInfo);
  }
}

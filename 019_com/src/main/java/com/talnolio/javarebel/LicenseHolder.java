/*
 * Pairs a License with its SDK license info in two final fields set once by the constructor.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Licensing;

class LicenseHolder {
  final License license;
  final Licensing.SDKLicenseInfo licenseInfo;

  LicenseHolder(License license, Licensing.SDKLicenseInfo licenseInfo) {
    super();
    this.license = license;
    this.licenseInfo = licenseInfo;
  }
}

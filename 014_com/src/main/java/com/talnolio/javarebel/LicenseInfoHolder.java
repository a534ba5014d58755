/*
 * Pairs a license configuration with its SDK license info; both final fields are set once, at
 * construction.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Licensing;

class LicenseInfoHolder {

  final LicenseInfo config;
  final Licensing.SDKLicenseInfo licenseInfo;

  LicenseInfoHolder(LicenseInfo config, Licensing.SDKLicenseInfo licenseInfo) {
    this.config = config;
    this.licenseInfo = licenseInfo;
  }
}

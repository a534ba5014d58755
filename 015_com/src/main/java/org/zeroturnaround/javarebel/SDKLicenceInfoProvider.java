/*
 * Supplies SDK license details as a Licensing.SDKLicenseInfo through one getter.
 */
package org.zeroturnaround.javarebel;

public interface SDKLicenceInfoProvider {
  public Licensing.SDKLicenseInfo getLicenceInfo();
}

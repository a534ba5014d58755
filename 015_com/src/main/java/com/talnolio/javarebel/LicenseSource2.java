/*
 * Contract for a license source. load returns null when the source has no license to offer.
 */
package com.talnolio.javarebel;

public interface LicenseSource2 {
  public LicenseInfo load() throws LicenseException;
}

/*
 * Contract shared by license sources: a null result means no license was found there, and a thrown
 * LicenseException is a hard failure.
 */
package com.talnolio.javarebel;

public interface LicenseSource3 {
  public LicenseInfo getLicense() throws LicenseException;
}

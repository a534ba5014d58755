/*
 * Contract for a license check that signals rejection by throwing LicensingException.
 */
package com.talnolio.javarebel;

public interface LicenseValidator {

  void check(LicenseInfo info) throws LicensingException;
}

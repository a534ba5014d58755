package com.talnolio.javarebel;

/**
 * One validation step over a LicenseInfo. It signals rejection by throwing LicenseException.
 */
public interface LicenseCheck {
    void check(LicenseInfo licenseInfo) throws LicenseException;
}

/*
 * Supplies a user license. FileLicenseSource returns null when no license is available.
 */
package com.talnolio.javarebel;

import com.talnolio.licensing.UserLicense;

public interface UserLicenseSource {

  UserLicense load();

}

package com.talnolio.javarebel;

import com.talnolio.licensing.UserLicense;

/**
 * Supplies a user license from some origin. FileLicenseSource returns null when it finds none.
 */
public interface LicenseSource {
    UserLicense loadLicense();
}

/*
 * Source of a user license; the file-based implementation returns null when none can be loaded.
 */
package com.talnolio.javarebel;

import com.talnolio.licensing.UserLicense;

public interface LicenseProvider {
  UserLicense loadLicense();
}

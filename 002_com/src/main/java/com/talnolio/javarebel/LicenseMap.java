/*
 * Holds the string map obtained by Base64-decoding a user license's payload. Decoding errors
 * propagate out of the constructor.
 */
package com.talnolio.javarebel;

import com.talnolio.licensing.UserLicense;

import java.util.Map;

public class LicenseMap {

  private Map<String, String> licenseMap;

  public LicenseMap(UserLicense license) throws Exception {
     // The result of decode is cast without a check, so a payload that is not a string map only
     // fails later, when entries are read.
     licenseMap = (Map<String, String>) Base64Decoder.decode(license.getLicense());
  }

  public Map<String, String> getLicenseMap() {
    return licenseMap;
  }

}

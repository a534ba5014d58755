/*
 * Deserializes a user license's payload into a string-keyed map and exposes it; the unchecked cast
 * fails only when the result is not a Map.
 */
package com.talnolio.javarebel;

import com.talnolio.licensing.UserLicense;

import java.util.Map;

@SuppressWarnings("unchecked")
public class LicenseData {

  private Map<String, ?> data;

  public LicenseData(UserLicense licenseInfo) throws Exception {
    data = (Map<String, ?>) BinaryUtils.deserialize(licenseInfo.getLicense());
  }
  
  public Map<String, ?> getData() {
    return data;
  }

}

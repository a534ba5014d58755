/*
 * Reads LicenseData fields from a string-keyed map, turning the "type" and "platform" strings into
 * enum constants by a linear search over their values.
 */
package com.talnolio.javarebel;

import java.util.Date;
import java.util.Map;

class MapLicenseInfo
  extends LicenseData
{
  public MapLicenseInfo(Map<String, ?> licenseMap)
  {
    super(licenseMap);
  }
  
  @Override
  public LicenseType getEdition()
  {
    String type = getString("type");
    LicenseType[] licenseTypes;
    int j = (licenseTypes = LicenseType.values()).length;
    for (int i = 0; i < j; i++)
    {
      LicenseType licenseType = licenseTypes[i];
      if (licenseType.getName().equals(type)) {
        return licenseType;
      }
    }
    // Reached when the type is unknown or missing, so such data counts as unlicensed rather than
    // failing.
    return LicenseType.UNLICENSED;
  }
  
  @Override
  public Platform getLimitation()
  {
    String platform = getString("platform");
    Platform[] platforms;
    int j = (platforms = Platform.values()).length;
    for (int i = 0; i < j; i++)
    {
      Platform platformVal = platforms[i];
      if (platformVal.getName().equals(platform)) {
        return platformVal;
      }
    }
    // No matching platform yields null, which LicenseInfo treats as having no platform.
    return null;
  }
  
  @Override
  public LicenseSource2 getLicenseSource()
  {
    String type = getString("type");
    // The same "type" key doubles as a source marker: "token" routes the factory to
    // ServerLicenseInfo, and anything else, including null, is a license file.
    return "token".equals(type) ? LicenseSource2.LICENSE_SERVER1 : LicenseSource2.LICENSE_FILE;
  }
  
  @Override
  public Date getValidFrom()
  {
    return getDate("validFrom");
  }
  
  @Override
  public Date getValidUntil()
  {
    return getDate("validUntil");
  }
  
  @Override
  public int getEvaluationDays()
  {
    // The factory treats -1 here as a request to use the fixed validFrom and validUntil.
    return getInt("validDays");
  }
  
  @Override
  public SeatLimit getSeats()
  {
    throw new RuntimeException("not implemented!");
  }
}

/*
 * Interprets a license map whose version is "2.0", where type, dates and validity days are stored
 * directly under lowercase keys.
 */
package com.talnolio.javarebel;

import java.util.Date;
import java.util.Map;

import org.zeroturnaround.javarebel.LicenceType;

class VersionTwoLicenseData extends LicenseData2 {

  public VersionTwoLicenseData(Map<String, ?> values) {
    super(values);
  }

  @Override
  public LicenceType getLicenceType() {
    // A missing type, or a name that matches no LicenceType name, gives UNLICENSED.
    String typeName = getString("type");
    for (LicenceType t: LicenceType.values()) {
      if (t.getName().equals(typeName))
        return t;
    }
    return LicenceType.UNLICENSED;
  }
  
  @Override
  public LicenseSource getSource() {
    return LicenseSource.LICENSE_FILE;
  }
  
  @Override
  public Date getValidFrom() {
    return getDate("validFrom");
  }

  @Override
  public Date getValidUntil() {
    return getDate("validUntil");
  }

  @Override
  public int getValidDays() {
    // Gives -1 when validDays is absent.
    return getInt("validDays");
  }

  @Override
  public LicenseSeats getSeats() {
    throw new RuntimeException("not implemented!");
  }

}

/*
 * Interprets a license key map in the older format, where licence type, validity dates and seat
 * count are derived from several loosely typed string flags. A map without a recognised Type entry
 * falls through a fixed order of flag checks in getLicenceType. The same private flag helpers feed
 * getValidDays and getSeats, which LicenseInfoFactory copies into a LicenseFileInfo.
 */
package com.talnolio.javarebel;

import java.util.Date;
import java.util.Map;

import org.zeroturnaround.javarebel.LicenceType;

class LegacyLicenseData2 extends LicenseData2 {
  
  private static final String nameKey2 = "Name";
  private static final String enterpriseKey = "enterprise";
  private static final String commercialKey = "commercial";
  private static final String overrideKey = "override";
  private static final String limitedUntilKey = "limitedUntil";
  private static final String validUntilKey = "validUntil";
  private static final String limitedFromKey = "limitedFrom";
  private static final String validFromKey = "validFrom";
  private static final String typeKey = "Type";
  private static final String limitedKey = "limited";
  private static final String unlimitedValue = "Unlimited";

  private static final String floatingValue = "floating";
  private static final String dedicatedValue = "dedicated";
  private static final String managedValue = "managed";
  
  public LegacyLicenseData2(Map<String, ?> values) {
    super(values);
  }

  @Override
  public LicenceType getLicenceType() {
    // An explicit Type string wins, but it must match exactly, so "Floating" with a capital letter
    // falls through to the flag checks below.
    String id = getString(LegacyLicenseData2.typeKey);
    if (id != null) {
      if (id.equals(LegacyLicenseData2.floatingValue)) return LicenceType.FLOATING;
      if (id.equals(LegacyLicenseData2.dedicatedValue)) return LicenceType.DEDICATED;
      if (id.equals(LegacyLicenseData2.managedValue)) return LicenceType.MANAGED;
    }
    // Order matters: commercial=true gives FULL even with enterprise=true, and a non-commercial
    // map without a limited key counts as EVALUATION before enterprise or personal are checked.
    if (isCommercial()) return LicenceType.FULL;
    if (isLimited()) return LicenceType.EVALUATION;
    if (isEnterprise()) return LicenceType.ENTERPRISE;
    if (isPersonal()) return LicenceType.PERSONAL;
    return LicenceType.BASE;
  }
  
  @Override
  public LicenseSource getSource() {
    return LicenseSource.LICENSE_FILE;
  }
  
  @Override
  public Date getValidFrom() {
    // The validFrom key is preferred, and limitedFrom is read only when it is absent;
    // getValidUntil pairs validUntil and limitedUntil the same way.
    Date validFrom = getDate(LegacyLicenseData2.validFromKey);
    if (validFrom == null)
      validFrom = getDate(LegacyLicenseData2.limitedFromKey);
    return validFrom;
  }
  
  @Override
  public Date getValidUntil() {
    Date validUntil = getDate(LegacyLicenseData2.validUntilKey);
    if (validUntil == null)
      validUntil = getDate(LegacyLicenseData2.limitedUntilKey);
    return validUntil;
  }

  @Override
  public int getValidDays() {
    // The 14 only marks an evaluation window, so the factory applies its default dates; -1 tells
    // it to use getValidFrom and getValidUntil instead.
    if (isLimited() && !isOverride()) {
      return 14;
    }
    return -1;
  }
  
  @Override
  public LicenseSeats getSeats() {
    if (isUnlimited()) {
      return LicenseSeats.unlimitedSeats();
    }
    // Integer.parseInt throws NumberFormatException for a null or non-numeric Seats value such as
    // "abc", which falls back to a single seat.
    String s = getString(seatsKey);
    try {
      return LicenseSeats.ofSeats(Integer.valueOf(Integer.parseInt(s)).intValue());
    }
    catch (NumberFormatException e) {}
    
    return LicenseSeats.ofSeats(1);
  }
  
  public boolean isUnlimited() {
    return unlimitedValue.equals(getString(seatsKey));
  }

  private boolean isLimited() {
    String s = getString(limitedKey);
    return !isCommercial() && (s == null || s.equals("false"));
  }
  
  private boolean isOverride() {
    return Boolean.valueOf(getString(overrideKey)).booleanValue();
  }
  
  private boolean isCommercial() {
    return Boolean.valueOf(getString(commercialKey)).booleanValue();
  }
  
  private boolean isEnterprise() {
    return Boolean.valueOf(getString(enterpriseKey)).booleanValue();
  }

  private boolean isPersonal() {
    return "1".equals(getString(seatsKey)) && StringUtils.hasText(getString(nameKey2));
  }
  
}

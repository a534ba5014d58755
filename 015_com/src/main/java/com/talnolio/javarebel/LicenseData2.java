/*
 * Wraps a raw key-to-value map read from a license and exposes typed getters over it; getValues
 * hands out the same map reference that was passed in. fromMap picks the subclass from the version
 * entry. Each subclass decides how licence type, source, dates, validity days and seats are
 * derived, while the personal, order and server fields are plain lookups here.
 */
package com.talnolio.javarebel;

import java.util.Date;
import java.util.Map;

import org.zeroturnaround.javarebel.LicenceType;

public abstract class LicenseData2 {
  
  private static final String serverPortKey = "server-port";
  private static final String serverHostKey = "server-host";
  private static final String orderIdKey = "OrderId";
  private static final String productKey = "Product";
  private static final String commentKey = "Comment";
  private static final String emailKey = "Email";
  private static final String organizationKey = "Organization";
  private static final String nameKey = "Name";
  private static final String firstNameKey = "firstName";
  private static final String lastNameKey = "lastName";
  private static final String generatedByKey = "GeneratedBy";
  private static final String generatedOnKey = "GeneratedOn";
  private static final String uidKey = "uid";
  private static final String versionKey = "version";
  private static final String zeroIdKey = "ZeroId";
  protected static final String seatsKey = "Seats";
  
  public static final String defaultVersion = "1.x";
  

  /**
   * Values must be String, Date or Integer depending on the key, because the typed getters cast
   * and a mismatch throws ClassCastException.
   */
  protected Map<String, ?> values;
  
  public LicenseData2(Map<String, ?> values) {
    this.values = values;
  }
  
  protected final String getString(String key) {
    return (String)values.get(key);
  }
  
  protected final Date getDate(String key) {
    return (Date)values.get(key);
  }
  
  /**
   * An absent key gives -1; for example a version 2 map without validDays makes the factory use
   * the map's own validFrom and validUntil.
   */
  protected final int getInt(String key) {
    Integer num = (Integer)values.get(key);
    return num != null ? num.intValue() : -1;
  }
  
  public String getVersion() {
    return getString(LicenseData2.versionKey);
  }

  public String getUid() {
    return getString(LicenseData2.uidKey);
  }
  
  public Date getGeneratedOn() {
    return getDate(LicenseData2.generatedOnKey);
  }
  
  public String getGeneratedBy() {
    return getString(LicenseData2.generatedByKey);
  }
  
  public String getName() {
    return getString(LicenseData2.nameKey);
  }
  
  public String getFirstName() {
    return getString(LicenseData2.firstNameKey);
  }
  
  public String getLastName() {
    return getString(LicenseData2.lastNameKey);
  }
  
  public String getOrganization() {
    return getString(LicenseData2.organizationKey);
  }
  
  public String getEmail() {
    return getString(LicenseData2.emailKey);
  }

  public String getComment() {
    return getString(LicenseData2.commentKey);
  }
  
  public String getProduct() {
    return getString(LicenseData2.productKey);
  }
  
  public String getOrderId() {
    return getString(LicenseData2.orderIdKey);
  }
  
  public String getServerHost() {
    return getString(LicenseData2.serverHostKey);
  }
  
  public String getZeroId() {
    return getString(LicenseData2.zeroIdKey);
  }
  
  /**
   * A missing or non-numeric server-port makes Integer.parseInt throw NumberFormatException, so
   * the port falls back to 8443; "9000" gives 9000.
   */
  public int getServerPort() {
    String s = getString(LicenseData2.serverPortKey);
    try {
      return Integer.parseInt(s);
    }
    catch (NumberFormatException e) {
    }
    return 8443;
  }

  public Map<String, ?> getValues() {
    return values;
  }
  
  public static final LicenseData2 fromMap(Map<String, ?> values) {
    // Only an exact version of "2.0" selects the newer layout; a missing version, "1.6" or "2" all
    // go to LegacyLicenseData2.
    if ("2.0".equals(values.get(versionKey))) {
      return new VersionTwoLicenseData(values);
    }
    return new LegacyLicenseData2(values);
  }
  
  /**
   * Subclasses supply these derived values, and the factory reads getValidDays as -1 meaning the
   * explicit validFrom and validUntil dates apply.
   */
  public abstract LicenceType getLicenceType();
  
  public abstract LicenseSource getSource();
  
  public abstract Date getValidFrom();
  
  public abstract Date getValidUntil();

  public abstract int getValidDays();
  
  public abstract LicenseSeats getSeats();
  
}

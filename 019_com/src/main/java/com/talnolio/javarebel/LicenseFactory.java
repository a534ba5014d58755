/*
 * Builds License objects of the subclass each source calls for. License data becomes a
 * StandardLicense, or a LicenseServer1License when its platform is LICENSE_SERVER1. A lease or
 * server info becomes an enterprise LicenseServer2License, and a subscription token becomes a
 * MyJRebelLicense. Both data paths share populateLicense; the server-1 path then adds the host,
 * the seat count and the stored offline expiry. Every method returns a new object and keeps no
 * state.
 */
package com.talnolio.javarebel;

import java.io.File;

public class LicenseFactory {
  
  public static License createLicense(LicenseData data, File file) {
    // Enum constants are singletons, so == compares them, and a null platform falls through to a
    // StandardLicense.
    if (LicensePlatform.LICENSE_SERVER1 == data.getPlatform()) {
      return createLicenseServer1License(data, file);
    }
    return createStandardLicense(data, file);
  }

  private static License createStandardLicense(LicenseData data, File file) {
    StandardLicense license = new StandardLicense(data.getPlatform());
    populateLicense(license, data, file);
    return license;
  }
  
  private static License createLicenseServer1License(LicenseData data, File file) {
    LicenseServer1License license = new LicenseServer1License();
    populateLicense(license, data, file);
    license.setHost(data.getHost());
    license.setSeats2(data.getSeatCount());
    license.setExpiry(OfflineToken.getStoredExpiry());
    return license;
  }

  private static void populateLicense(StandardLicense license, LicenseData data, File file) {
    license.setName(data.getName());
    license.setOrganization(data.getOrganization());
    license.setComment(data.getComment());
    license.setEmail(data.getEmail());
    license.setUid(data.getUid());
    license.setLicenseType(data.getLicenseType());
    license.setSeats(data.getSeats());
    license.setLicenseFile(data.getLicenseFile());
    String formatVersion = data.getFormatVersion();
    if (formatVersion == null) {
      formatVersion = "1.x";
    }
    license.setFormatVersion(formatVersion);
    license.setOrderId(data.getOrderId());
    // Replaces the uid set above with a fallback: when the data has no uid, the organization is
    // used, so organization "X" with a null uid gives uid "X".
    license.setUid(data.getUid() != null ? data.getUid() : data.getOrganization());
    license.setSource(data);
    // FULL licenses keep null validFrom and validUntil. Other types take their dates from the data
    // when validityMode is -1; any other mode runs from now until the clock's default expiry.
    if (LicenseType.FULL != data.getLicenseType()) {
      int validityMode = data.getValidityMode();
      if (validityMode == -1) {
        license.setValidFrom(data.getValidFromDate());
        license.setValidUntil(data.getValidUntilDate());
      } else {
        license.setValidFrom(LicenseClock.getNow());
        license.setValidUntil(LicenseClock.getDefaultExpiry());
      }
    }
    
    // Runs last, so the file argument replaces the license file taken from the data.
    license.setLicenseFile(file);
  }

  public static License createEnterpriseLicense(Lease lease) {
    LicenseServer2License result = new LicenseServer2License();
    result.setLicenseType(LicenseType.ENTERPRISE);
    result.setValidFrom(lease.getValidFrom());
    result.setValidUntil(lease.getValidUntil());
    result.setUnlimited(lease.isUnlimited());
    result.setManaged(lease.isManaged());
    // Without a lease host, both host and uid stay null.
    if (lease.getHost() != null) {
      result.setHost(lease.getHost());
      result.setUid(lease.getHost());
    }
    return result;
  }

  public static License createEnterpriseLicenseFromInfo(ServerInfo info) {
    LicenseServer2License result = new LicenseServer2License();
    result.setLicenseType(LicenseType.ENTERPRISE);
    result.setHost(info.company);
    result.setUid(info.company);
    return result;
  }

  public static License createMyJRebelLicense(SubscriptionToken info) {
    MyJRebelLicense result = new MyJRebelLicense();
    result.setInfo(info); 
    result.setLicenseType(info.getLicenseType());
    result.setPlatform(info.getProductType());
    result.setValidUntil(info.getExpirationDate());
    result.setProductDescription(info.getProductDescription());
    result.setUid(Base64Codec.encode(LicenseStore.getAuthToken()));
    return result;
  }

}

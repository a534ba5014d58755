/*
 * Static factories that build the three BaseLicenseInfo kinds from their data objects: LicenseInfo
 * from LicenseData, EnterpriseLicenseInfo from EnterpriseLicenseData and LocalLicenseInfo from
 * LicenseProperties. Each one copies fields through setters, derives what needs deriving (format
 * version default, validity dates, licence type), and calls validate() last, once every field is
 * set.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.Date;

import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.bundled.org.apache.commons.lang3.time.DateUtils;
import org.zeroturnaround.javarebel.LicenceType;

public final class LicenseFactory {

  public static BaseLicenseInfo createLicense(LicenseData licenseConf, File licenseFile) {

    LicenseInfo licenseInfo = new LicenseInfo(licenseConf.getSource());

    // attributes
    licenseInfo.setName(licenseConf.getName());
    licenseInfo.setLicensee(licenseConf.getLicensee());
    licenseInfo.setProduct(licenseConf.getProduct());
    licenseInfo.setOrganization(licenseConf.getOrganization());
    licenseInfo.setComment(licenseConf.getComment());
    licenseInfo.setEmail(licenseConf.getEmail());
    licenseInfo.setUid(licenseConf.getUid());
    licenseInfo.setType(licenseConf.getType());
    licenseInfo.setSeats(licenseConf.getSeats());
    // A missing format version is stored as "1.x", which isLegacyFormat reads as not legacy and
    // which keeps null away from its compareTo call.
    String licenseFormatVersion = licenseConf.getLicenseFormatVersion();
    if (licenseFormatVersion == null) {
      licenseFormatVersion = "1.x";
    }
    licenseInfo.setLicenseFormatVersion(licenseFormatVersion);
    licenseInfo.setOrderId(licenseConf.getOrderId());
    licenseInfo.setZeroId(licenseConf.getZeroId());

    licenseInfo.setSourceInfo(licenseConf);

    // FULL licences skip this block, so validFrom and validUntil stay null; read from a licence
    // file, such a licence then reports hasLicenseFileOnly as true.
    if (LicenceType.FULL != licenseConf.getType()) {
      // -1: the validity period is taken from the licence's own dates
      if (licenseConf.getValidityMode() == -1) {
        // dedicated licences get an extra day on both ends
        int expireDaysOffset = 0;
        if (LicenceType.DEDICATED.equals(licenseConf.getType())) {
          expireDaysOffset = 1;
        }

        // For a DEDICATED licence dated 10th to 20th, the offset of 1 stores 9th to 21st; every
        // other type keeps its dates, since the day offset is 0.
        Date notBefore = DateUtils.addDays(licenseConf.getValidFrom(), -1 * expireDaysOffset);
        licenseInfo.setValidFrom(notBefore != null ? DateUtils.toCalendar(notBefore) : null);

        Date notAfter = DateUtils.addDays(licenseConf.getValidUntil(), 1 * expireDaysOffset);
        licenseInfo.setValidUntil(notAfter != null ? DateUtils.toCalendar(notAfter) : null);
      }
      else {
        // Any other validity mode ignores the licence's own dates and uses the range from
        // DefaultDates.
        licenseInfo.setValidFrom(DefaultDates.defaultValidFrom());
        licenseInfo.setValidUntil(DefaultDates.defaultValidUntil());
      }
    }

    licenseInfo.setLicenseFile(licenseFile);

    // Returns whatever validate() returns, not necessarily licenseInfo itself.
    return licenseInfo.validate();
  }

  public static BaseLicenseInfo createEnterpriseLicense(EnterpriseLicenseData enterpriseLicense) {
    EnterpriseLicenseInfo licenseInfo = new EnterpriseLicenseInfo();
    licenseInfo.setType(LicenceType.ENTERPRISE);
    licenseInfo.setUid(enterpriseLicense.getUid());
    licenseInfo.setValidFrom(enterpriseLicense.getValidFrom());
    licenseInfo.setValidUntil(enterpriseLicense.getValidUntil());
    licenseInfo.setLeaseExpiry(enterpriseLicense.getLeaseExpiry());
    licenseInfo.setServerInfo(enterpriseLicense.getServerInfo());

    // trimToNull stores "  x  " as "x" and an empty or all-whitespace organization as null.
    licenseInfo.setOrganization(StringUtils.trimToNull(enterpriseLicense.getOrganization()));

    licenseInfo.setSeatCount(enterpriseLicense.getSeatCount());
    licenseInfo.setUserName(enterpriseLicense.getUserName());
    licenseInfo.setEmail(enterpriseLicense.getEmail());
    licenseInfo.setLeaseTime(enterpriseLicense.getLeaseTime());
    licenseInfo.setComment(enterpriseLicense.getComment());
    licenseInfo.setOfflineMode(enterpriseLicense.getOfflineMode());
    licenseInfo.setGroupName(enterpriseLicense.getGroupName());

    // validate() runs for its effect on the object; its return value is not used, and the built
    // object is returned as it is.
    licenseInfo.validate();
    return licenseInfo;
  }

  public static BaseLicenseInfo createLocalLicense(LicenseProperties localLicense) {
    LocalLicenseInfo licenseInfo = new LocalLicenseInfo();
    licenseInfo.setProperties(localLicense);
    // The flags are checked in a fixed order, full then personal then evaluation; for example,
    // properties that are both personal and evaluation give PERSONAL, and none set gives
    // UNLICENSED.
    licenseInfo.setType(localLicense.isFull() ? LicenceType.FULL : localLicense.isPersonal() ? LicenceType.PERSONAL : localLicense.isEvaluation() ? LicenceType.EVALUATION : LicenceType.UNLICENSED);
    licenseInfo.setLocalUid(localLicense.getUid());
    licenseInfo.setValidUntil(localLicense.getValidUntil());
    licenseInfo.setValidFrom(localLicense.getValidFrom());
    return licenseInfo.validate();
  }
}

/*
 * Builds the LicenseInfo variant for each place a licence can come from: a parsed license file, a
 * license server lease or record, or a subscription response. Each method creates a fresh object,
 * copies the fields it knows and returns it. None of them calls setValid, so validity is left to
 * the caller.
 */
package com.talnolio.javarebel;

import java.io.File;

import org.zeroturnaround.javarebel.LicenceType;

public class LicenseInfoFactory {

  public static LicenseInfo createFromLicenseData(LicenseData2 d, File licenseFile) {
    LicenseFileInfo info = new LicenseFileInfo(d.getSource());

    info.setName(d.getName());
    info.setFirstName(d.getFirstName());
    info.setLastName(d.getLastName());
    info.setOrganization(d.getOrganization());
    info.setComment(d.getComment());
    info.setEmail(d.getEmail());
    info.setUid(d.getUid());
    info.setType(d.getLicenceType());
    info.setSeats(d.getSeats());
    String version = d.getVersion();
    if (version == null) {
      // files without a version are treated as the 1.x format
      version = LicenseData2.defaultVersion;
    }
    info.setVersion(version);

    info.setOrderId(d.getOrderId());
    info.setZeroId(d.getZeroId());
    // This second setUid call replaces the one above and falls back to the organization when the
    // data has no uid.
    info.setUid(d.getUid() != null ? d.getUid() : d.getOrganization());

    info.setLicenseData(d);

    // FULL licences get no dates, which makes LicenseFileInfo.isPerpetual true; other types use
    // the stored dates when getValidDays is -1 and the default window otherwise.
    if (LicenceType.FULL != d.getLicenceType()) {
      if (d.getValidDays() == -1) {
        // Dedicated licences get one extra day on each end of the validity period.
        int margin = (LicenceType.DEDICATED.equals(d.getLicenceType()) ? 1 : 0);
        // For example, a DEDICATED licence stored as day 10 to day 20 becomes day 9 to day 21,
        // while other types keep the stored dates because the margin is 0.
        info.setValidFrom(DateUtils.addDays(d.getValidFrom(), -1 * margin));
        info.setValidUntil(DateUtils.addDays(d.getValidUntil(), 1 * margin));
      }
      else {
        info.setValidFrom(LicenseDefaults.getDefaultValidFrom());
        info.setValidUntil(LicenseDefaults.getDefaultValidUntil());
      }
    }

    info.setFile(licenseFile);

    return info;
  }

  public static LicenseInfo createFromServerResponse(LeaseInfo serverInfo) {
    LicenseServerInfo info = new LicenseServerInfo();

    info.setType(LicenceType.ENTERPRISE);
    info.setValidFrom(serverInfo.getValidFrom());
    info.setValidUntil(serverInfo.getValidUntil());
    info.setLimited(serverInfo.isOffline());
    info.setOrderId(serverInfo.getProduct());
    // intValue unboxes the seat type, and LicenseServerInfo.setValid later passes this number on
    // to AuthTokenStore.
    info.setSeats(serverInfo.getSeatType().intValue());
    // Name and uid stay null when the lease has no installation id.
    if (serverInfo.getInstallationId() != null) {
      info.setName(serverInfo.getInstallationId());
      info.setUid(serverInfo.getInstallationId());
    }
      
    return info;
  }

  public static LicenseInfo createFromServerLicense(LicenseRecord license) {
    LicenseServerInfo info = new LicenseServerInfo();

    info.setType(LicenceType.ENTERPRISE);
    info.setName(license.installationId);
    info.setUid(license.installationId);

    return info;
  }

  public static LicenseInfo createFromMyJRebel(SubscriptionResponse response) {
    MyJRebelLicenseInfo info = new MyJRebelLicenseInfo();
    info.setMyJRebelLicense(response);
    info.setValidUntil(response.getValidUntil());
    info.setValidUntil(response.getValidFrom());
    info.setLicenseKey(response.getLicenseKey());
    info.setLicenseKey(CodecUtils.bytesToString(AuthTokenStore.getAuthenticationToken()));
    return info;
  }
}

/*
 * Obtains a license through the LicenseServerClient singleton, returning null when no license URL
 * is set or when anything throws. Strict mode, the default, accepts only an activated client and
 * builds the license from its lease. Non-strict mode takes an existing lease or, without one,
 * builds a license from the client's login info.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class LicenseServerSource implements LicenseSource2 {

  private static final Logger logger = LoggerFactory.getLogger("Licensing");

  private final boolean strictMode;

  public LicenseServerSource() {
    this(true);
  }

  public LicenseServerSource(boolean strictMode) {
    this.strictMode = strictMode;
  }


  public License getLicense() throws LicenseException {
    logger.info("Trying licenseServer2 licensing ..");
    // isLicenseServerConfigured also migrates preferences and initializes the installation GUID,
    // so those steps run before any client call.
    if (!isLicenseServerConfigured()) {
      logger.info("License server licensing not configured.. not trying licenseServer2 licensing.");
      return null;
    }
    try {

      LicenseServerClient licenseServerClient = LicenseServerClient.getInstance();

      if (strictMode) {
        // Gives null when the client is not activated, letting a calling chain fall through to the
        // next source.
        return loadActiveLicense(licenseServerClient);
      } else {
        return loadLicense(licenseServerClient);
      }

    }
    catch (Exception e) {
      logger.error("Exception occured while initializing license server 2 licensing", e);
      return null;
    }
  }

  public boolean isLicenseServerConfigured() {
    PreferencesStore.ensureMigrated();
    InstallationGuid.init();
    return LicensingSettings.getLicenseUrl() != null;
  }

  private License loadActiveLicense(LicenseServerClient client) {
    if (client.isActivated()) {
      // activate is called again on an already activated client, and only then is the lease read.
      client.activate();
      License license = LicenseFactory.fromToken(client.getLease());
      logger.info("Successfully started with licenseServer2 licensing.");
      return license;
    }
    return null;
  }

  private License loadLicense(LicenseServerClient client) throws LicenseException {
    if (client.hasLease()) {
      LicenseLease licenseLease = client.getLease();
      logger.info("Successfully started with licenseServer2 licensing.");
      return LicenseFactory.fromToken(licenseLease);
    } else {
      // Without a lease the login info pair is used instead. The success message is logged on both
      // branches before LicenseFactory runs, so it appears even if that call throws.
      StringPair loginInfo = client.getLoginInfo();
      logger.info("Successfully started with licenseServer2 licensing.");
      return LicenseFactory.fromLoginInfo(loginInfo);
    }
  }
}

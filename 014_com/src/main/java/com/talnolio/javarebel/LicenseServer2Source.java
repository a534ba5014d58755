/*
 * License source backed by LicenseServer2Manager. It first runs license migration and makes sure
 * an install identity exists. Then it either acquires a lease and starts the updater, or in the
 * other mode uses an offline lease and falls back to the server license. It returns null when no
 * license URL is set or when anything throws.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class LicenseServer2Source implements LicenseSource3 {

  private static final Logger LOG = LoggerFactory.getLogger("Licensing");

  private final boolean useServerLicense;

  /**
   * Creates license source based on JR server2 licensing
   */
  public LicenseServer2Source() {
    this(true);
  }

  /**
   * Creates license source based on JR server2 licensing
   *
   * @param useServerLicense if true, a lease is acquired from the server; otherwise an offline
   *                         lease or the server license is used.
   */
  public LicenseServer2Source(boolean useServerLicense) {
    this.useServerLicense = useServerLicense;
  }

  public LicenseInfo getLicense() throws LicenseException {
    LOG.info("Trying licenseServer2 licensing ..");
    // isConfigured also runs migration and ensures the install identity, so both happen before the
    // manager is used.
    if (!isConfigured()) {
      LOG.info("License server licensing not configured.. not trying licenseServer2 licensing.");
      return null;
    }

    try {
      LicenseServer2Manager mgr = LicenseServer2Manager.getInstance();
      if (useServerLicense) {
        return tryStartWithServer(mgr);
      } else {
        return tryStartWithLegacy(mgr);
      }
    } catch (Exception e) {
      LOG.error("Exception occured while initializing license server 2 licensing", e);
      return null;
    }
  }

  public boolean isConfigured() {
    LicenseMigration.migrate();
    InstallationGuid.ensureInstallIdentity();
    // Being configured means only that a license URL is set.
    return LicenseSettings.getLicenseUrl() != null;
  }

  private LicenseInfo tryStartWithServer(LicenseServer2Manager mgr) {
    if (mgr.acquireLease()) {
      // The updater starts only after a lease is acquired, and before the current lease is read.
      mgr.startUpdater();
      LicenseInfo result = LicenseInfoFactory.createFromRecord(mgr.getCurrentLease());
      LOG.info("Successfully started with licenseServer2 licensing.");
      return result;
    }
    return null;
  }

  private LicenseInfo tryStartWithLegacy(LicenseServer2Manager mgr) throws LicenseException {
    // This path never returns null: it uses the offline lease if there is one, and the server
    // license otherwise.
    if (mgr.tryOfflineLease()) {
      LS2License lease = mgr.getCurrentLease();
      LOG.info("Successfully started with licenseServer2 licensing.");
      return LicenseInfoFactory.createFromRecord(lease);
    } else {
      ServerInfo license = mgr.getLicense();
      LOG.info("Successfully started with licenseServer2 licensing.");
      return LicenseInfoFactory.createFromKey(license);
    }
  }
}

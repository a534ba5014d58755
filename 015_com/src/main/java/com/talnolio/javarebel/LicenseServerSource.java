/*
 * License source backed by LeaseManager, with two constructor flags choosing the path. With greedy
 * it obtains a new lease. With forStatusCheck it restores an offline lease or else checks the
 * client status. With neither flag it restores an offline lease or else renews the client. It
 * returns null when no server configuration exists. Exceptions are logged along with every nested
 * cause, stored for getLastError and rethrown as LicenseException.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

public class LicenseServerSource implements LicenseSource2 {

  private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing");

  private final boolean greedy;
  private final boolean forStatusCheck;

  /**
   * Set only when load fails and never cleared by a later success. It can hold null when the
   * exception has no message.
   */
  private String lastError;

  public LicenseServerSource(boolean greedy, boolean forStatusCheck) {
    // Both flags false is allowed and selects loadStandard.
    if (greedy && forStatusCheck) {
      throw new IllegalArgumentException("Invalid combination of parameters");
    }
    this.greedy = greedy;
    this.forStatusCheck = forStatusCheck;
  }

  @Override
  public LicenseInfo load() throws LicenseException {
    LOG.info("Trying licenseServer licensing ..");
    LOG.debug("greedy: {}, forStatusCheck: {}", greedy, forStatusCheck);
    if (!isConfigured()) {
      return null;
    }
    try {
      LeaseManager leaseManager = LeaseManager.getInstance();

      if (greedy) {
        return loadGreedy(leaseManager);
      }
      else if (forStatusCheck) {
        return loadStatusCheck(leaseManager);
      }
      else {
        return loadStandard(leaseManager);
      }
    }
    catch (Exception e) {
      // Logs a prefix decoded by StringDecoder followed by describe(e). The loop below then logs
      // each nested cause down to the innermost one.
      LOG.error(new String(StringDecoder.decode("RXhjZXB0aW9uIG9jY3VycmVkIHdoaWxlIGluaXRpYWxpemluZyBsaWNlbnNlIHNlcnZlciBsaWNlbnNpbmc6IA==")) + describe(e));
      Throwable cause = e;
      while (cause.getCause() != null) {
        cause = cause.getCause();
        LOG.error("Cause: " + describe(cause));
      }
      lastError = e.getMessage();
      throw new LicenseException(lastError, e);
    }
  }

  /**
   * Falls back to the class name when the message is null, so the log never shows a bare "null".
   */
  private static String describe(Throwable e) {
    if (e.getMessage() != null) {
      return e.getMessage();
    }
    else {
      return e.getClass().getName();
    }
  }

  public boolean isConfigured() {
    return LicensingConfig.getServerConfig() != null;
  }

  /**
   * Tries to obtain a new lease.
   * 
   * @return returns lease license or null
   */
  private LicenseInfo loadGreedy(LeaseManager leaseManager) {
    LeaseInfo leaseInfo = leaseManager.obtainLease();

    // A null lease gives null, which lets a chain try other sources instead of failing.
    if (leaseInfo != null) {
      LicenseInfo licenseInfo = LicenseInfoFactory.createFromServerResponse(leaseInfo);
      LOG.info("Successfully started with licenseServer licensing.");
      return licenseInfo;
    }

    return null;
  }

  /**
   * Tries to restore an existing lease, otherwise renews the client.
   * 
   * @return returns license
   */
  private LicenseInfo loadStandard(LeaseManager leaseManager) throws LicenseException {
    // A restored offline lease takes precedence. renewClient is called only when no lease is
    // restored.
    LeaseInfo leaseInfo = leaseManager.restoreOfflineLease();
    if (leaseInfo != null) {
      LicenseInfo result = LicenseInfoFactory.createFromServerResponse(leaseInfo);
      LOG.info("Successfully started with licenseServer licensing.");
      return result;
    }
    else {
      LicenseRecord license = leaseManager.renewClient();
      LOG.info("Successfully started with licenseServer licensing.");
      return LicenseInfoFactory.createFromServerLicense(license);
    }
  }

  /**
   * Follows the same steps as loadStandard, but calls checkClientStatus instead of renewClient
   * when no offline lease is restored.
   */
  private LicenseInfo loadStatusCheck(LeaseManager leaseManager) throws LicenseException {
    LeaseInfo leaseInfo = leaseManager.restoreOfflineLease();
    if (leaseInfo != null) {
      LicenseInfo result = LicenseInfoFactory.createFromServerResponse(leaseInfo);
      LOG.info("Successfully started with licenseServer licensing.");
      return result;
    }
    else {
      LicenseRecord license = leaseManager.checkClientStatus();
      LOG.info("Successfully started with licenseServer licensing.");
      return LicenseInfoFactory.createFromServerLicense(license);
    }
  }

  public String getLastError() {
    return lastError;
  }
}

/*
 * License source backed by a subscription token. It returns null when no authentication token is
 * held, and a license when the token is valid. Otherwise it throws a LicenseException, which stops
 * the chain; any other exception is wrapped in one.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class MyJRebelLicenseSource implements LicenseSource3 {

  private static final Logger LOG = LoggerFactory.getLogger("Licensing");
  /**
   * Can be replaced through setSubscriptionClient.
   */
  private SubscriptionTokenSource subscriptionClient = new DefaultSubscriptionTokenSource();

  public LicenseInfo getLicense() throws LicenseException {
    LOG.info("Trying myJRebel licensing ..");
    try {
      if (!isConfigured()) {
        return null;
      }
      return getMyJRebelLicense();
    } catch (LicenseException ex) {
      // Rethrown as is, so its specific message is not replaced by the generic one below.
      throw ex;
    } catch (Exception e) {
      LOG.error(e);
      throw new LicenseException("UNEXPECTED ERROR INITIALIZING MYJREBEL LICENSING!");
    }
  }

  public boolean isConfigured() {
    LicenseMigration.migrate();
    InstallationGuid.ensureInstallIdentity();
    // Having an authentication token counts as configured, whether or not the subscription is
    // valid.
    return subscriptionClient.hasAuthenticationToken();
  }

  /**
   * Creates a license from the myJRebel subscription. Throws if no valid subscription is found.
   */
  private LicenseInfo getMyJRebelLicense() throws LicenseException {
    SubscriptionToken token = subscriptionClient.getSubscriptionToken();
    // There are three outcomes: a valid token gives a license, a null token means fetching failed,
    // and an invalid token means setup failed.
    if (token != null && token.isValid()) {
      return toLicense(token);
    } else if (token == null) {
      throw new LicenseException("FAILED TO GET INFO ABOUT YOUR MYJREBEL SUBSCRIPTIONS FROM licensing.example!");
    } else {
      throw new LicenseException("FAILED TO INITIALIZE MYJREBEL LICENSING!");
    }
  }

  private LicenseInfo toLicense(SubscriptionToken token) {
    return LicenseInfoFactory.createFromRequest(token);
  }

  public void setSubscriptionClient(SubscriptionTokenSource subscriptionClient) {
    this.subscriptionClient = subscriptionClient;
  }
}

/*
 * Builds a license from a subscription token held by a MyJRebelTokenSource and returns null when
 * no valid token is stored. Once a valid token was seen, a missing or invalid token becomes a
 * LicenseException, and any other exception is logged and rethrown as one. Unlike the file and
 * server sources, this source can therefore stop a calling chain instead of returning null.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class MyJRebelSource implements LicenseSource2 {

  private static final Logger logger = LoggerFactory.getLogger("Licensing");

  private TokenSource subscriptionSource = new MyJRebelTokenSource();

  public License getLicense() throws LicenseException {
    logger.info("Trying myJRebel licensing ..");
    try {
      if (!isConfigured()) {
        return null;
      }
      return loadSubscriptionLicense();
    }
    catch (LicenseException e) {
      throw e;
    }
    catch (Exception e) {
      logger.error(e);
      throw new LicenseException("UNEXPECTED ERROR INITIALIZING MYJREBEL LICENSING!");
    }
  }

  public boolean isConfigured() {
    // Preferences migration and GUID setup run before the token is inspected, as in
    // LicenseServerSource.
    PreferencesStore.ensureMigrated();
    InstallationGuid.init();
    return subscriptionSource.hasValidToken();
  }

  private License loadSubscriptionLicense() throws LicenseException {
    SubscriptionToken activeSubscription = subscriptionSource.getToken();
    // getToken is a separate call from the hasValidToken check, so it can still give null or an
    // invalid token. Null reports that subscription info could not be fetched; an invalid token
    // reports a general failure.
    if (activeSubscription == null || !activeSubscription.isValid()) {
      if (activeSubscription == null) {
        throw new LicenseException("FAILED TO GET INFO ABOUT YOUR MYJREBEL SUBSCRIPTIONS FROM my.jrebel.com!");
      } else {
        throw new LicenseException("FAILED TO INITIALIZE MYJREBEL LICENSING!");
      }
    } else {
      return createLicense(activeSubscription);
    }
  }

  private License createLicense(SubscriptionToken activeSubscription) {
    return LicenseFactory.fromMyJRebel(activeSubscription);
  }

}

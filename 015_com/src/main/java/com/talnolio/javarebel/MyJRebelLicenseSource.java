/*
 * License source that fetches subscriptions from a SubscriptionChecker and builds a LicenseInfo
 * from a successful response. It returns null when the checker is disabled. A null response and an
 * unsuccessful response each throw LicenseException with a different message. Any other exception
 * is logged and replaced by a generic LicenseException.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

public class MyJRebelLicenseSource implements LicenseSource2 {
  private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing");

  private final SubscriptionChecker checker;

  /**
   * Uses a SubscriptionClient by default. The other constructor lets a caller supply any checker.
   */
  public MyJRebelLicenseSource() {
    this(new SubscriptionClient());
  }

  public MyJRebelLicenseSource(SubscriptionChecker checker) {
    this.checker = checker;
  }

  @Override
  public LicenseInfo load() throws LicenseException {
    LOG.info("Trying myJRebel licensing ..");
    try {
      if (!isEnabled()) {
        return null;
      }
      else {
        LicenseInfo result = loadSubscriptions();
        return result;
      }
    }
    catch (LicenseException e) {
      throw e;
    }
    catch (Exception e) {
      LOG.error(e);
      throw new LicenseException("UNEXPECTED ERROR INITIALIZING MYJREBEL LICENSING!");
    }
  }

  public boolean isEnabled() {
    return checker.isEnabled();
  }

  private LicenseInfo loadSubscriptions() throws LicenseException {
    SubscriptionResponse response = checker.fetchSubscriptions();
    if (response != null && response.isSuccessful()) {
      return createLicense(response);
    }
    else if (response == null) {
      throw new LicenseException("FAILED TO GET INFO ABOUT YOUR MYJREBEL SUBSCRIPTIONS FROM my.jrebel.com!");
    }
    else {
      throw new LicenseException("FAILED TO INITIALIZE MYJREBEL LICENSING!");
    }
  }

  private LicenseInfo createLicense(SubscriptionResponse response) {
    return LicenseInfoFactory.createFromMyJRebel(response);
  }

}

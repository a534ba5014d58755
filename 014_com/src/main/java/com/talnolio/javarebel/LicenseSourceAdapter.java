/*
 * License source that builds a new license from the stored subscription token on each getLicense
 * call, passing on any LicenseException.
 */
package com.talnolio.javarebel;

class LicenseSourceAdapter implements LicenseSource3 {

  private final SubscriptionToken context;

  public LicenseSourceAdapter(SubscriptionToken ctx) {
    this.context = ctx;
  }

  public LicenseInfo getLicense() throws LicenseException {
    return LicenseInfoFactory.createFromRequest(context);
  }
}

/*
 * Adapts a SubscriptionToken to LicenseProvider: each createLicense call asks LicenseFactory for a
 * license built from the stored token and lets LicenseException propagate.
 */
package com.talnolio.javarebel;

class LicenseProviderAdapter implements LicenseProvider {
  private final SubscriptionToken source;

  public LicenseProviderAdapter(SubscriptionToken source) {
    this.source = source;
  }

  @Override
  public License createLicense() throws LicenseException {
    return LicenseFactory.createMyJRebelLicense(source);
  }
}

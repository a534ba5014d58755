/*
 * Builds a License from the wrapped subscription token on every getLicense call.
 */
package com.talnolio.javarebel;

class SdkInfoProvider implements LicenseSource2 {

  private final SubscriptionToken delegate;

  public SdkInfoProvider(SubscriptionToken delegate) {
    this.delegate = delegate;
  }

  public License getLicense() throws LicenseException {
    return LicenseFactory.fromMyJRebel(delegate);
  }
}

/*
 * Single-method contract. Each implementation in this package returns null when it has nothing to
 * offer.
 */
package com.talnolio.javarebel;

public interface LicensingSource {
  LicenseInfo getLicense() throws LicensingException;
}

/*
 * Fills a table indexed by LicenseType ordinal with case numbers 1 to 7 during class
 * initialization. Each store catches NoSuchFieldError, so a constant missing at runtime leaves its
 * slot at 0 while the others are still set.
 */
package com.talnolio.javarebel;

// maps LicenseType ordinals to switch case numbers
class LicenseTypeOrdinals {

  /**
   * Sized to the number of constants, so every ordinal is a valid index.
   */
  static final int[] switchCases = new int[LicenseType.values().length];

  static {
    try {
      switchCases[LicenseType.SDK_STANDARD.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      switchCases[LicenseType.SDK_ENTERPRISE.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    try {
      switchCases[LicenseType.NOT_COMMERCIAL_NOT_FREE.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
    }
    try {
      switchCases[LicenseType.NOT_COMMERCIAL_FREE.ordinal()] = 4;
    } catch (NoSuchFieldError e) {
    }
    try {
      switchCases[LicenseType.PARTNER.ordinal()] = 5;
    } catch (NoSuchFieldError e) {
    }
    try {
      switchCases[LicenseType.MY_JREBEL.ordinal()] = 6;
    } catch (NoSuchFieldError e) {
    }
    try {
      switchCases[LicenseType.MY_JREBEL_SOLO.ordinal()] = 7;
    } catch (NoSuchFieldError e) {
    }
  }
}

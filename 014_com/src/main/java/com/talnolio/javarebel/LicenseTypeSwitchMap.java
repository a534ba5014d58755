/*
 * Maps each LicenseType ordinal to a fixed case number from 1 to 7, for switching on license
 * types. The array starts filled with 0, so any constant that is not assigned below keeps 0. Each
 * assignment has its own try block. A constant that is absent at run time raises NoSuchFieldError,
 * which leaves only that slot at 0 rather than failing the class load. For example, PERSONAL maps
 * to 2 whatever its ordinal is.
 */
package com.talnolio.javarebel;

/**
 * Switch case indexes for license types.
 */
class LicenseTypeSwitchMap {
  static final int[] $SwitchMap$com$zeroturnaround$javarebel$LicenseType = new int[LicenseType.values().length];

  static {
    try {
      $SwitchMap$com$zeroturnaround$javarebel$LicenseType[LicenseType.EVALUATION.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$com$zeroturnaround$javarebel$LicenseType[LicenseType.PERSONAL.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$com$zeroturnaround$javarebel$LicenseType[LicenseType.BASE.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$com$zeroturnaround$javarebel$LicenseType[LicenseType.ENTERPRISE.ordinal()] = 4;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$com$zeroturnaround$javarebel$LicenseType[LicenseType.FLOATING.ordinal()] = 5;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$com$zeroturnaround$javarebel$LicenseType[LicenseType.DEDICATED.ordinal()] = 6;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$com$zeroturnaround$javarebel$LicenseType[LicenseType.FULL.ordinal()] = 7;
    } catch (NoSuchFieldError e) {
    }
  }
}

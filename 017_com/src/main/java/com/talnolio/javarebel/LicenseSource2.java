package com.talnolio.javarebel;

/**
 * Represents a source of license.
 */
public interface LicenseSource2 {
  /**
   * Returns the license from this source, or null if the license is not available from this source.
   */
  License getLicense() throws LicenseException;
}

package com.talnolio.javarebel;

/**
 * Obtains a refreshed lease DTO.
 */
public interface LeaseRefresher {

  /**
   * Obtains a possibly changed lease.
   *
   * @param lease The last acquired lease
   * @return the new LicenseDto object
   */
  LicenseDto refresh(LicenseDto lease);

}

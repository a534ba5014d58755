/*
 * Placeholder licence whose order id and dates are all null, so the inherited isExpired is false
 * and the type stays UNLICENSED.
 */
package com.talnolio.javarebel;

import java.util.Calendar;

final class EmptyLicenseInfo extends LicenseInfo {

  EmptyLicenseInfo(LicenseSource source) {
    super(source);
  }

  @Override
  public String getOrderId() {
    return null;
  }

  @Override
  public Calendar getValidUntil() {
    return null;
  }

  @Override
  public Calendar getValidFrom() {
    return null;
  }

}

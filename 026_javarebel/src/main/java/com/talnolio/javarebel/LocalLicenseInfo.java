/*
 * Licence view for the MYJREBEL source, holding the LicenseProperties it was built from plus a uid
 * and Calendar validity bounds, which LicenseFactory.createLocalLicense sets before calling
 * validate(). It has no order id, and supportsRemoteSync is fixed at false.
 */
package com.talnolio.javarebel;

import java.util.Calendar;

public final class LocalLicenseInfo extends BaseLicenseInfo {

  private String uid;
  private LicenseProperties properties;

  private Calendar validFrom;
  private Calendar validUntil;

  public LocalLicenseInfo() {
    super(Source.MYJREBEL);
  }

  public final String getLocalUid() {
    return uid;
  }

  public final void setLocalUid(String uid) {
    this.uid = uid;
  }

  public final LicenseProperties getProperties() {
    return properties;
  }

  public final void setProperties(LicenseProperties properties) {
    this.properties = properties;
  }

  /**
   * Always null, whatever the properties hold.
   */
  @Override
  public final String getOrderId() {
    return null;
  }

  @Override
  public final Calendar getValidUntil() {
    return validUntil;
  }

  public final void setValidUntil(Calendar validUntil) {
    this.validUntil = validUntil;
  }

  @Override
  public final Calendar getValidFrom() {
    return validFrom;
  }

  public final void setValidFrom(Calendar validFrom) {
    this.validFrom = validFrom;
  }

  private static boolean supportsRemoteSync() {
    return false;
  }

}

/*
 * Holds an enterprise license on the LICENSE_SERVER2 platform: validity dates, unlimited and
 * managed flags, and the host. LicenseFactory fills all of these through setters, from either a
 * lease or server info.
 */
package com.talnolio.javarebel;

import java.util.Calendar;

/**
 * LicenseServer2 license.
 */
public class LicenseServer2License extends License {

  //
  // private fields
  //
  
  private Calendar validFrom;
  
  private Calendar validUntil;

  private boolean unlimited;

  private String host;
  
  private boolean managed;

  //
  // Constructor
  //

  public LicenseServer2License() {
    super(LicensePlatform.LICENSE_SERVER2);
  }

  //
  // getters and setters
  //
  
  @Override
  public Calendar getValidFrom() {
    return validFrom;
  }

  public void setValidFrom(Calendar validFrom) {
    this.validFrom = validFrom;
  }

  @Override
  public Calendar getValidUntil() {
    return validUntil;
  }

  public void setValidUntil(Calendar validUntil) {
    this.validUntil = validUntil;
  }

  public boolean isUnlimited() {
    return unlimited;
  }

  public void setUnlimited(boolean unlimited) {
    this.unlimited = unlimited;
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  @Override
  public boolean isValid() {
    // Validity rests on the host rather than on an organization as in StandardLicense. A license
    // built from a lease with no host keeps a null host here.
    return isValidValue(getHost());
  }

  public boolean isManaged() {
    return managed;
  }

  public void setManaged(boolean managed) {
    this.managed = managed;
  }
}

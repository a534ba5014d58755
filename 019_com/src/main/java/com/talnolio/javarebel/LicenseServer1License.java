/*
 * A StandardLicense fixed to the LICENSE_SERVER1 platform. It also holds the server host, a second
 * seat count and an optional expiry, which LicenseFactory fills from the license data and the
 * stored offline token.
 */
package com.talnolio.javarebel;

import java.util.Calendar;

public class LicenseServer1License extends StandardLicense {

  //
  // private fields
  //
  
  private String host;

  private int seats2;

  private Calendar expiry;

  //
  // Constructor
  //
  
  public LicenseServer1License() {
    super(LicensePlatform.LICENSE_SERVER1);
  }

  //
  // getters and setters
  //

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public int getSeats2() {
    return seats2;
  }

  public void setSeats2(int seats) {
    this.seats2 = seats;
  }

  public boolean hasExpiry() {
    return expiry != null;
  }

  public Calendar getExpiry() {
    return expiry;
  }

  public void setExpiry(Calendar expiry) {
    this.expiry = expiry;
  }
}

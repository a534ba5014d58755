/*
 * Licence backed by a subscription response, keeping the response object, a license key and an end
 * date.
 */
package com.talnolio.javarebel;

import java.util.Calendar;

public class MyJRebelLicenseInfo extends LicenseInfo {

  private String licenseKey;
  private SubscriptionResponse myJRebelLicense;
  private Calendar validUntil;

  public MyJRebelLicenseInfo() {
    super(LicenseSource.MYJREBEL);
  }
  
  public String getLicenseKey() {
    return licenseKey;
  }

  public void setLicenseKey(String licenseKey) {
    this.licenseKey = licenseKey;
  }

  public SubscriptionResponse getMyJRebelLicense() {
    return myJRebelLicense;
  }

  public void setMyJRebelLicense(SubscriptionResponse myJRebelLicense) {
    this.myJRebelLicense = myJRebelLicense;
  }

  @Override
  public String getOrderId() {
    return null;
  }

  @Override
  public Calendar getValidUntil() {
    return validUntil;
  }

  public void setValidUntil(Calendar validUntil) {
    this.validUntil = validUntil;
  }

  /**
   * No start date and no order id are kept, so only validUntil affects the inherited isExpired.
   */
  @Override
  public Calendar getValidFrom() {
    return null;
  }

  /**
   * Always false, because this variant has no limited state to store.
   */
  public boolean isLimited() {
    return false;
  }  
  
}

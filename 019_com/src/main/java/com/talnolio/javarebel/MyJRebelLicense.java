/*
 * Holds a subscription license on the MYJREBEL platform, built by LicenseFactory from a
 * subscription token. It keeps the token itself, a product description, and the token's expiration
 * date as validUntil.
 */
package com.talnolio.javarebel;

import java.util.Calendar;

public class MyJRebelLicense extends License {
  
  //
  // private fields
  //
  
  private String productDescription;
  
  private SubscriptionToken info;
  
  private Calendar validUntil;
  
  //
  // Constructor
  //

  public MyJRebelLicense() {
    super(LicensePlatform.MYJREBEL);
  }
  
  //
  // getters and setters
  //
  
  public String getProductDescription() {
    return productDescription;
  }
  
  public void setProductDescription(String productDescription) {
    this.productDescription = productDescription;
  }
  
  public SubscriptionToken getInfo() {
    return info;
  }
  
  public void setInfo(SubscriptionToken info) {
    this.info = info;
  }
  
  @Override
  public Calendar getValidUntil() {
    return validUntil;
  }
  
  public void setValidUntil(Calendar validUntil) {
    this.validUntil = validUntil;
  }

  //
  // from License
  //
  
  @Override
  public Calendar getValidFrom() {
    // There is no start date, and isValid() below always reports false, whatever the token holds.
    return null;
  }
  
  @Override
  public boolean isValid() {
    return false;
  }

}

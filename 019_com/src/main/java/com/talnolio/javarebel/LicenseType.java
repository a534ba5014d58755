/*
 * Lists the license kinds, each paired with the lowercase string that getValue() returns.
 */
package com.talnolio.javarebel;

public enum LicenseType {
  
  /**
   * No license has been found. 
   */
  UNLICENSED("unlicensed"),

  EVALUATION("evaluation"),

  PERSONAL("personal"),

  BASE("base"),

  ENTERPRISE("enterprise"),
  
  FLOATING("floating"),
  
  DEDICATED("dedicated"),
  
  /**
   * LicenseFactory gives FULL licenses no validity dates.
   */
  FULL("full");

  String value;

  LicenseType(String value) {
    this.value = value;
  }
  
  public String getValue() {
    return value;
  }  
}

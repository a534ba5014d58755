/*
 * Names the four places a license can come from, each paired with the lowercase string that
 * getValue() returns.
 */
package com.talnolio.javarebel;

public enum LicensePlatform {
        
  LICENSE_FILE("license_file"),
  
  MYJREBEL("myjrebel"),
  
  LICENSE_SERVER2("license_server2"),

  LICENSE_SERVER1("license_server1")
  ;

  String value;

  LicensePlatform(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}

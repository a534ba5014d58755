/*
 * Where a licence came from; each constant carries a lowercase string value returned by getValue.
 */
package com.talnolio.javarebel;

public enum LicenseSource {

  LICENSE_FILE("license_file"),
  MYJREBEL("myjrebel"),
  LICENSE_SERVER("license_server"),
  REMOTING("remoting");

  String value;

  private LicenseSource(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

}

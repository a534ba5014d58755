/*
 * Base for tracking messages that keep the license for subclasses' buildProperties and derive an
 * identity string from it.
 */
package com.talnolio.javarebel;

public abstract class BaseTrackingMessage extends Message {

  protected final LicenseInfo license;

  protected BaseTrackingMessage(LicenseInfo license) {
    this.license = license;
  }

  @Override
  public String getIdentity() {
    // Order: a detailed license's non-null email, else a non-null uid, else "UNKNOWN", which a
    // null license also gets.
    if (license != null) {
    if (license instanceof DetailedLicenseInfo) {
        if (((DetailedLicenseInfo) license).getEmail() != null) {
          return ((DetailedLicenseInfo) license).getEmail();
        }
      }
      if (license.getUid() != null) {
        return license.getUid();
      }
    }
    return "UNKNOWN";
  }

}

/*
 * Base for reports tied to one license: getUser returns the e-mail of a LicenseData2 license,
 * otherwise the license identifier, otherwise UNKNOWN.
 */
package com.talnolio.javarebel;

public abstract class AbstractUserReport extends UsageReport {

  protected final License session;

  protected AbstractUserReport(License session) {
    this.session = session;
  }

  public String getUser() {
    if (session != null) {
      if (session instanceof LicenseData2) {
        LicenseData2 loc = (LicenseData2)session;
        if (loc.getEmail() != null) {
          return loc.getEmail();
        }
      }
      if (session.getIdentifier() != null) {
        return session.getIdentifier();
      }
    }
    // Also returned when there is no license at all.
    return "UNKNOWN";
  }
}

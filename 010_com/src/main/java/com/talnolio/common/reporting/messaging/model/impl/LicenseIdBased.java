/*
 * Base for report messages tied to a license: the license guid serves as the message id, and
 * fillValues records license, JVM and date details as message values. Missing license data is
 * written as the UNKNOWN placeholder rather than left out, except the order id, which is added
 * only when present.
 */
package com.talnolio.common.reporting.messaging.model.impl;

import com.talnolio.common.reporting.messaging.model.ReportMessage;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.zeroturnaround.javarebel.Licensing;

public abstract class LicenseIdBased extends ReportMessage {
  protected final Licensing.SDKLicenseInfo license;

  protected LicenseIdBased(Licensing.SDKLicenseInfo license) {
    this.license = license;
  }

  /**
   * Returns UNKNOWN when the license or its guid is null; marshal in the backend rejects that id,
   * so such a message is never posted.
   */
  public String getId() {
    return (license != null && license.getGuid() != null) ? license.getGuid() : "UNKNOWN";
  }

  protected void fillValues() {
    addValue("guid", (license != null && license.getGuid() != null) ? license.getGuid() : "UNKNOWN");
    addValue("uid", (license != null && license.getUid() != null) ? license.getUid() : "UNKNOWN");
    addValue("jvm-version", System.getProperty("java.version"));
    addValue("jvm-vendor", System.getProperty("java.vendor"));
    addValue("license-type", getLicenseTypeText(license));
    addValue("license-source", getLicenseSourceText(license));
    // Local time with no zone, unlike the UTC timestamp the backend adds to the whole message.
    addValue("date", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
    if (license != null && license.getOrderId() != null) {
      addValue("order-id", license.getOrderId());
    }
  }

  /**
   * Maps the license type code to a label; a null license or any code outside the listed cases
   * gives UNKNOWN.
   */
  private String getLicenseTypeText(Licensing.SDKLicenseInfo license) {
    if (license != null) {
      switch (license.getLicenseType()) {
        case 0x80:
          return "Unlicensed";
        case 0x81:
          return "Evaluation";
        case 0x82:
          return "Personal";
        case 0x83:
          return "Base";
        case 0x84:
          return "Enterprise";
        case 0x85:
          return "Floating";
        case 0x86:
          return "Dedicated";
        case 0x87:
          return "Full";
      }
    }
    return "UNKNOWN";
  }

  /**
   * Codes 4 and 5 both map to license_file; a null license or any other code gives UNKNOWN.
   */
  private String getLicenseSourceText(Licensing.SDKLicenseInfo license) {
    if (license != null) {
      switch (license.getLicenseSource()) {
        case 0:
          return "none";
        case 1:
          return "myjrebel";
        case 2:
          return "license_server1";
        case 3:
          return "license_server2";
        case 4:
        case 5:
          return "license_file";
      }
    }
    return "UNKNOWN";
  }

}

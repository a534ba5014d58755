/*
 * Base for messages tied to a license. The id is the license guid, and the shared properties come
 * from license fields, JVM system properties and the current time. A null license or null field is
 * recorded as EMPTY, so a message built from a null license has the EMPTY id and is rejected when
 * marshalled.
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

  @Override
  public String getId() {
    return license != null && license.getGuid() != null ? license.getGuid() : ReportMessage.EMPTY;
  }

  @Override
  protected void fillValues() {
    addValue("email", license != null && license.getEMail() != null ? license.getEMail() : ReportMessage.EMPTY);
    addValue("guid", license != null && license.getGuid() != null ? license.getGuid() : ReportMessage.EMPTY);
    addValue("uid", license != null && license.getUid() != null ? license.getUid() : ReportMessage.EMPTY);
    addValue("jvm-version", System.getProperty("java.version"));
    addValue("jvm-vendor", System.getProperty("java.vendor"));
    addValue("os-name", System.getProperty("os.name"));
    addValue("license-type", getLicenseTypeText(license));
    addValue("license-source", getLicenseSourceText(license));
    // EMPTY with no license, perpetual when the license has no end, and otherwise the end time in
    // local time without a zone.
    addValue("valid-until", String.valueOf(license == null ? ReportMessage.EMPTY : license.getValidUntil() == null ? "perpetual" : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(license.getValidUntil().getTime())));
    // Uses the local zone, unlike the UTC timestamp the backend adds.
    addValue("date", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));

    // order-id is left out, not set to EMPTY, when it is absent.
    if (license != null && license.getOrderId() != null) {
      addValue("order-id", license.getOrderId());
    }
  }

    /**
     * Codes outside the mapped cases fall through to EMPTY, as does a null license.
     */
    private String getLicenseTypeText(Licensing.SDKLicenseInfo license) {
    if (license != null) {
      switch (license.getLicenseType()) {
        case 128:
          return "UNLICENSED";
        case 129:
          return "EVALUATION";
        case 130:
          return "PERSONAL";
        case 131:
          return "BASE";
        case 132:
          return "ENTERPRISE";
        case 133:
          return "FLOATING";
        case 134:
          return "DEDICATED";
        case 135:
          return "FULL";
      }
    }
    return ReportMessage.EMPTY;
  }

  /**
   * Unmapped source codes and a null license give EMPTY.
   */
  private String getLicenseSourceText(Licensing.SDKLicenseInfo license) {
    if (license != null) {
      switch (license.getLicenseSource()) {
        case 0:
          return "NONE";
        case 1:
          return "MYJREBEL";
        case 2:
          return "LICENSE_SERVER1";
        case 3:
          return "LICENSE_SERVER";
        case 4:
          return "LICENSE_FILE";
        case 5:
          return "LICENSE_FILE";
      }
    }
    return ReportMessage.EMPTY;
  }
}

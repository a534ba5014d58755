/*
 * Builds the report lines for a license read from a file: the licensee, any restriction comment,
 * the type and validity dates, and then any validation error. Evaluation licenses also get a
 * days-left count and contact lines. Other licenses get a renewal warning when expiry is less than
 * 31 days away.
 */
package com.talnolio.javarebel;

import java.util.Calendar;
import java.util.Locale;

import org.zeroturnaround.javarebel.LicenceType;

public class LicenseFileReport extends LicenseReport {

  private final LicenseFileInfo license;

  LicenseFileReport(LicenseFileInfo license) {
    this.license = license;
  }

  @Override
  protected void buildLines() {
    addLicensee(license);
    addRestrictions(license);
    addLicenseType(license);
    // Both branches add the failure line first and differ only in what follows it.
    if (license.getType() == LicenceType.EVALUATION) {
      addFailure(license);
      addEvaluationInfo(license);
    }
    else {
      addFailure(license);
      addExpiryWarning();
    }
  }

  private void addLicensee(LicenseFileInfo license) {
    addBlankLine();
    String name = license.getName(), org = license.getOrganization();
    // Name and organization each count only when not empty; with neither present, only the blank
    // line is added.
    boolean nameDefined = !StringUtils.isEmpty(name), orgDefined = !StringUtils.isEmpty(org);
    if (nameDefined && orgDefined)
      addLine("Licensed to " + name + " (" + org + ")");
    else if (nameDefined)
      addLine("Licensed to " + name);
    else if (orgDefined)
      addLine("Licensed to " + org);
  }

  private void addLicenseType(LicenseFileInfo license) {
    addBlankLine();
    addLine("License type: " + license.getType().getName());
    Calendar validFrom = license.getValidFrom(), validUntil = license.getValidUntil();
    if (validFrom != null)
      addLine("Valid from: " + DateFormatter.getDateInstance(1, Locale.ENGLISH).format(validFrom));
    if (validUntil != null)
      addLine("Valid until: " + DateFormatter.getDateInstance(1, Locale.ENGLISH).format(validUntil));
  }

  private void addRestrictions(LicenseFileInfo license) {
    String comment = license.getComment();
    if (!StringUtils.isEmpty(comment)) {
      // Added straight after the licensee line with no blank line between them, so it reads as a
      // continuation of that line.
      addLine(" with the following restrictions: ");
      addLine(" " + comment);
    }
  }

  private void addEvaluationInfo(LicenseFileInfo license) {
    if (license.isValid()) {
      Calendar now = Calendar.getInstance();
      // The daysBetween result is raised by one, so a result of 0 shows as 1 day left.
      int daysLeft = CalendarUtils.daysBetween(license.getValidUntil(), now) + 1;
      addBlankLine();
      addLine("You are using an " + license.getTypeName() + " license.");
      addLine("Days left until license expires: " + daysLeft);
    }
    addBlankLine();
    addLine("To extend your evaluation or purchase a license,");
    addLine("contact sales@vendor.example.");
    addBlankLine();
    addLine("If you think this is an error, contact support@vendor.example.");
  }

  private void addExpiryWarning() {
    Calendar expireTime = license.getValidUntil();
    if (expireTime != null) {
      Calendar now = Calendar.getInstance();
      long delta = CalendarUtils.millisBetween(expireTime, now);
      // Negative millisBetween results are skipped. The warning appears only when daysBetween is
      // under 31: 30 prints "30 days", and 31 prints nothing. Unlike the evaluation count, no one
      // is added here.
      if (delta >= 0) {
        int daysLeft = CalendarUtils.daysBetween(expireTime, now);
        if (daysLeft < 31) {
          addLine("");
          addLine("*************************************************************");
          addLine("         Your license is about to EXPIRE!");
          addLine("*************************************************************");
          addLine("");
          addLine("This license will expire in " + daysLeft + " days and " + PluginConfig.getProductName() + " will");
          addLine("stop working after that. Renew your license at:\n");
          // With an order id the renewal link includes it; without one the general sales address
          // is shown.
          if (license.getOrderId() != null) {
            addLine("    http://vendor.example/order/" + license.getOrderId() + "/renew");
          }
          else {
            addLine("    http://sales.vendor.example");
          }
        }
      }
    }
  }

}

/*
 * Builds the report shown for an invalid license: the error added by addFailure if the info has
 * one, or else a generic message, and then a support contact line.
 */
package com.talnolio.javarebel;

public class InvalidLicenseReport extends LicenseReport {

  private final LicenseInfo config;

  protected InvalidLicenseReport(LicenseInfo config) {
    this.config = config;
  }

  @Override
  protected void buildLines() {
    addInvalidMessage();
  }

  private void addInvalidMessage() {
    if (config.hasError()) {
      addFailure(config);
    } else {
      addBlankLine();
      addLine("Error! You do not have a valid license.");
    }
    addBlankLine();
    addLine("If you think this is an error, contact support@vendor.example.");
  }

}

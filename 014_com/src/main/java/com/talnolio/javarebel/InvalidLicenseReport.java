/*
 * Prints the report for a missing or invalid license. When the info carries an open-source
 * notification it prints the license details, otherwise a no-valid-license headline. Both branches
 * then append the same fixed guidance text.
 */
package com.talnolio.javarebel;

public class InvalidLicenseReport extends LicenseReport2 {

  private final LicenseInfo info;

  protected InvalidLicenseReport(LicenseInfo info) {
    this.info = info;
  }

  @Override
  protected void printReport() {
    printInvalidLicense();
  }

  private void printInvalidLicense() {
    if (info.hasOpenSourceNotification()) {
      printLicenseInfo(info);
    } else {
      printBlankLine();
      printLine(" YOU DO NOT HAVE A VALID JREBEL LICENSE!");
    }
    // The padded lines keep the guidance block a fixed width and are printed whichever branch ran
    // above.
    printLine("                                                          ");
    printLine(" Please run JRebel Configuration Wizard to apply for      ");
    printLine(" evaluation license.                                      ");
    printLine("                                                          ");
    printLine(" If you think you should not see this message contact     ");
    printLine(" support@vendor.example or check that you have your       ");
    printLine(" license file in the same directory as the JAR file.      ");
  }
}

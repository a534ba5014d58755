/*
 * Prints a fixed remote-licensing notice and does not consult the stored info.
 */
package com.talnolio.javarebel;

public class RemoteLicenseReport extends LicenseReport2 {

  private RemotingLicenseInfo info;

  public RemoteLicenseReport(RemotingLicenseInfo info) {
    this.info = info;
  }

  @Override
  protected  void printReport() {
    printBlankLine();
    printLine(" You are running on remote licensing.");
  }
}

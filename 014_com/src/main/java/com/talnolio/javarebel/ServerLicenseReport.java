/*
 * License-server licenses print an address line, the optional licensee and a note that seats are
 * server-managed. Anything else falls back to the generic license info printing.
 */
package com.talnolio.javarebel;

public class ServerLicenseReport extends LicenseReport2 {

  private final ServerLicenseInfo info;

  protected ServerLicenseReport(ServerLicenseInfo info) {
    this.info = info;
  }

  @Override
  protected void printReport() {
    if (info.isLicenseServer()) {
      String serverAddress = info.getServerName() + ":" + info.getSeatCount();

      printBlankLine();
      printLine(" License acquired through license server");
      printLine(" at address " + serverAddress + ".");

      printBlankLine();
      if (info.getLicensedTo() != null) {
        printLine(" Product licensed to " + info.getLicensedTo() + ".");
        printBlankLine();
      }
      printLine(" Number of seats is being managed by license server. ");
    } else {
      printLicenseInfo(info);
    }
  }
}

/*
 * Fills banner lines for a license obtained from a license server: the server location, the
 * licensee when a server ID is present, and an offline or evaluation note. The offline note wins
 * when both apply.
 */
package com.talnolio.javarebel;

public class LicenseServerReport extends LicenseReport {

  private final ServerLicenseInfo server;

  LicenseServerReport(ServerLicenseInfo server) {
    this.server = server;
  }

  @Override
  protected void fill() {
    String location = PathUtils.getParentPath(LicensingConfig.getLicenseUrl());
    addBlankLine();
    addLine("License acquired from License Server: " + location + "");
    if (server.getServerId() != null) {
      addBlankLine();
      addLine("Licensed to " + server.getServerId() + ".");
    }
    if (server.isLimited()) {
      addBlankLine();
      addLine("You are using an offline license.");
    } else if (server.isEvaluation()) {
      addBlankLine();
      addLine("You are using an EVALUATION license.");
    }
  }

}

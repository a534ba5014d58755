/*
 * Reports a license taken from a license server: the host part of the configured URL, the licensee
 * name when set, and a note when the license is limited to offline use.
 */
package com.talnolio.javarebel;

public class LicenseServerReport extends LicenseReport {

  private final LicenseServerInfo server;

  LicenseServerReport(LicenseServerInfo server) {
    this.server = server;
  }

  @Override
  protected void buildLines() {
    String displayHost = PathUtils.firstSegment(LicensingConfig.getLicenseServerUrl());
    addBlankLine();
    addLine("License acquired from License Server: " + displayHost + "");
    if (server.getName() != null) {
      addBlankLine();
      addLine("Licensed to " + server.getName() + ".");
    }
    if (server.isLimited()) {
      addBlankLine();
      addLine("You are using an offline license.");
    }
  }

}

/*
 * Prints where a license-server lease came from. The address is taken from the shared license
 * server client, the licensee comes from the notification text when present, and optional notices
 * are driven by the info flags.
 */
package com.talnolio.javarebel;

public class LicenseServerDetailsReport extends LicenseReport2 {

  private final LicenseServer2Info info;

  LicenseServerDetailsReport(LicenseServer2Info info) {
    this.info = info;
  }

  @Override
  protected void printReport() {
    // The address comes from the process-wide client singleton, not from the info object passed
    // in.
    String serverAddress = LicenseServerClient.getInstance().getServerRootUrl();

    printBlankLine();
    printLine(" License acquired through license server");
    printLine(" at address " + serverAddress + ".");

    if (info.getNotificationText() != null) {
      printBlankLine();
      printLine(" Product licensed to " + info.getNotificationText() + ".");
    }

    if (info.isEvaluationAllowed()) {
      printBlankLine();
      printLine(" Lease acquired from FAILOVER server!!");
      printLine(" Use only as a temporary solution until your primary is back up.");
    }

    // The offline-licensing notice is independent of the earlier blocks, so several notices can
    // print together.
    if (info.isUnlimited()) {
      printBlankLine();
      printLine(" Running on offline licensing.");
    }
  }
}

/*
 * Base for the license lines shown in the banner. create picks a report subclass from the
 * license's source and validity. getLines has that subclass fill a line list held by this base
 * class and then returns the list.
 */
package com.talnolio.javarebel;

import java.util.LinkedList;
import java.util.List;

public abstract class LicenseReport {

  public static LicenseReport create(LicenseInfo licenseInfo) {
    // Invalid licenses, and licenses without a source, go to InvalidLicensePrinter, so the switch
    // only sees valid ones. Each cast relies on the source matching the concrete LicenseInfo
    // class.
    if (licenseInfo.getSource() == null || !licenseInfo.isValid()) return new InvalidLicensePrinter(licenseInfo);
    switch (licenseInfo.getSource()) {
      case LICENSE_FILE:
        return new LicenseInfoPrinter((FileLicenseInfo) licenseInfo);
      case LICENSE_SERVER:
        return new LicenseServerReport((ServerLicenseInfo) licenseInfo);
      case REMOTING:
        return new RemoteModePrinter((RemoteLicenseInfo) licenseInfo);
    }
    throw new IllegalStateException("Illegal licensing state!");
  }

  protected abstract void fill();

  private final List<String> lines = new LinkedList<>();

  /**
   * Each call runs fill again and appends to the same list, so a second call returns every line
   * twice.
   */
  public List<String> getLines() {
    fill();
    return lines;
  }

  protected void addBlankLine() {
    lines.add("");
  }

  protected void addLine(String line) {
    lines.add(line);
  }

  /**
   * Does nothing for a valid license. For an invalid one it adds the validator's message, plus a
   * seat notice when the lease manager holds no lease.
   */
  protected void addFailureLines(LicenseInfo licenseInfo) {
    if (!licenseInfo.isValid()) {
      addBlankLine();
      addLine(licenseInfo.getValidator().getMessage());
      if (!LeaseManager.getInstance().hasLease()) {
        addLine("Failed to acquire a seat from License Server!");
      }
    }
  }
}

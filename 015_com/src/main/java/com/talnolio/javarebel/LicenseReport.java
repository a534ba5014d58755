/*
 * Base for the license report builders: createReport picks a subclass by license source, and each
 * subclass appends its lines through the protected helpers.
 */
package com.talnolio.javarebel;

import java.util.LinkedList;
import java.util.List;

public abstract class LicenseReport {

  /**
   * An info with no source that is also invalid gets the invalid-license report before the switch
   * is reached.
   */
  public static LicenseReport createReport(LicenseInfo config) {
    if (config.getSource() == null && !config.isValid())
      return new InvalidLicenseReport(config);

    switch (config.getSource()) {
      case LICENSE_FILE:
        return new LicenseFileReport((LicenseFileInfo) config);
      case MYJREBEL:
        return new MyJRebelReport((MyJRebelLicenseInfo) config);
      case LICENSE_SERVER:
        return new LicenseServerReport((LicenseServerInfo) config);
      case REMOTING:
        return new RemotingReport((RemoteLicenseInfo) config);
      default:
        throw new IllegalStateException("Illegal licensing state!");
    }
  }

  private final List<String> lines = new LinkedList<String>();

  protected abstract void buildLines();

  /**
   * Call once per report: buildLines appends to the same list on each call.
   */
  public List<String> getLines() {
    buildLines();
    return lines;
  }

  protected void addBlankLine() {
    lines.add("");
  }

  protected void addLine(String line) {
    lines.add(line);
  }

  /**
   * Adds lines only for invalid info. The seat line appears only when getLeaseAcquired returns
   * false, not when it returns null.
   */
  protected void addFailure(LicenseInfo config) {
    if (!config.isValid()) {
      addBlankLine();
      addLine(config.getError().getMessage());
      Boolean acquired = LeaseManager.getLeaseAcquired();
      if (acquired != null && !acquired)
        addLine("Failed to acquire a seat from License Server!");
    }
  }

}

/*
 * Reports one line for remote server mode, whatever license info is passed in.
 */
package com.talnolio.javarebel;

public class RemotingReport extends LicenseReport {

  public RemotingReport(RemoteLicenseInfo config) {
  }

  @Override
  protected void buildLines() {
    addBlankLine();
    addLine("JRebel started in remote server mode.");
  }

}

/*
 * Track message named connectivity that reports three connection checks. The IDE check fails when
 * the message is built offline; the other two come from license extras.
 */
package com.talnolio.common.reporting.messaging.model.impl;

import org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.javarebel.Licensing;

public class ConnectivityMessage extends LicenseIdBased {
  private String ideIssue;
  private String coreIssue;
  private String browserIssue;

  public ConnectivityMessage(Licensing.SDKLicenseInfo license, boolean isOffline) {
    super(license);
    this.ideIssue = isOffline ? "Offline" : null;
    this.coreIssue = license.getExtra("mixpanel-core-issue");
    this.browserIssue = license.getExtra("mixpanel-browser-issue");
  }

  @Override
  public String getName() {
    return "connectivity";
  }

  @Override
  public METHOD getMethod() {
    return METHOD.TRACK;
  }

  @Override
  protected void fillValues() {
    super.fillValues();
    setIssue("ide-connection", ideIssue);
    setIssue("core-connection", coreIssue);
    setIssue("browser-connection", browserIssue);
  }

  /**
   * Adds a boolean that is true when value is null or empty. Only when it is false does it also
   * add the text under the name plus -issue. For example, offline gives ide-connection false and
   * ide-connection-issue Offline.
   */
  private void setIssue(String name, String value) {
    boolean isOk = StringUtils.isEmpty(value);
    addValue(name, isOk);
    if (!isOk) {
      addValue(name + "-issue", value);
    }
  }
}

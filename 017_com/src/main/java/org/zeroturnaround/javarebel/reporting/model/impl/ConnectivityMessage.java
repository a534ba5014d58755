/*
 * Builds a connectivity report that adds connection-status values for the IDE, core and browser to
 * the inherited statistics values. The constructor captures each issue once: the IDE issue comes
 * from the ideOffline flag and the other two come from license extras. Later, loadValues turns
 * each issue into a status flag plus an optional issue text.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage.ValueCollection;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class ConnectivityMessage extends StatisticsMessage {

  private final String ideIssue;
  private final String coreIssue;
  private final String browserIssue;

  public ConnectivityMessage(
      SDKLicenseInfo info,
      boolean ideOffline,
      UserMetadata userMetadata,
      JRebelMetadata jRebelMetadata,
      MetricsStatistics statistics
  ) {
    super(MessageType.Connectivity, info, userMetadata, jRebelMetadata, statistics);
    // Null here means there is no IDE issue, and setIssue treats null and empty text alike.
    this.ideIssue = ideOffline ? "Offline" : null;
    this.coreIssue = info.getExtra("mixpanel-core-issue");
    this.browserIssue = info.getExtra("mixpanel-browser-issue");
  }

  /**
   * Base statistics plus connectivity values: ide-connection, core-connection, browser-connection
   */
  @Override
  protected ValueCollection loadValues() {
    return ValueCollection.merge(super.loadValues(), connectivityValues());
  }

  private ValueCollection connectivityValues() {
    ValueCollection values = new ValueCollection();
    setIssue(values, "ide-connection", ideIssue);
    setIssue(values, "core-connection", coreIssue);
    setIssue(values, "browser-connection", browserIssue);
    return values;
  }

  private void setIssue(ValueCollection values, String issueType, String localIssue) {
    // The flag is true when there is no issue. For example, ideOffline true gives ide-connection
    // false and ide-connection-issue "Offline", while a null core issue gives only core-connection
    // true.
    boolean isIssueBlank = (localIssue == null || localIssue.length() <= 0);
    values.add(issueType, isIssueBlank);

    if (!isIssueBlank) {
      values.add(issueType + "-issue", localIssue);
    }
  }
}

/*
 * Builds the "alias-issue" statistics message. It adds the text of the alias decision's
 * ShouldAliasResponse as a "reason" field after the shared statistics fields.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing$SDKLicenseInfo;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

public class AliasIssueMessage extends StatisticsMessage {

  private final AliasMessage$ShouldAliasResponse response;

  public AliasIssueMessage(Licensing$SDKLicenseInfo info, AliasMessage$ShouldAliasResponse response,
      UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
    super("alias-issue", MessageType.AliasIssue, info, userMetadata, jRebelMetadata);
    this.response = response;
  }

  @Override
  protected void fillValues() {
    super.fillValues();
    // A null response still yields a message, only without the reason key.
    if (response != null) {
      addValue("reason", response.getMessage());
    }
  }
}

/*
 * Reports an alias problem as an AliasIssue statistics message. Its values are the ones the parent
 * StatisticsMessage loads, plus a "reason" entry holding the message text of the alias response.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage.ValueCollection;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.impl.AliasMessage.ShouldAliasResponse;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class AliasIssueMessage extends StatisticsMessage {   
  
  private final ShouldAliasResponse response;
  
  public AliasIssueMessage(Licensing.SDKLicenseInfo info, ShouldAliasResponse response, UserMetadata userMetadata, JRebelMetadata jRebelMetadata, MetricsStatistics stats) {
    super(MessageType.AliasIssue, info, userMetadata, jRebelMetadata, stats);
    this.response = response;
  }
    
  /**
   * The parent's values come first in the merge, and the alias-specific entries follow them.
   */
  protected ValueCollection loadValues() {
    return ValueCollection.merge(new ValueCollection[] { super.loadValues(), aliasValues()});
  }
  
  private ValueCollection aliasValues() {
    ValueCollection result = new ValueCollection();
    // Without a response the reason entry is left out, and the message carries only the parent's
    // values.
    if (response != null)
      result.add("reason", response.getMessage());
    return result;
  }
    
}

/*
 * Decides whether a report message should be dropped; the shared FILTER_REMOTE discards any
 * message whose license info is present and comes from a remoting source.
 */
package org.zeroturnaround.javarebel.reporting;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

public interface MetricsFilter {
  
  public static MetricsFilter FILTER_REMOTE = new MetricsFilter() {
    
    @Override
    public boolean shouldDiscardMessage(ReportMessage message) {
      Licensing.SDKLicenseInfo info = message.getLicenseInfo();
      return info != null && info.isLicenseSourceRemoting();
    }
  };

  boolean shouldDiscardMessage(ReportMessage message);
}

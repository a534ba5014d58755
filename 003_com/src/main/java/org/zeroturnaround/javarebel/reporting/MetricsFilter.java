/*
 * Lets a filter mark report messages for discard; FILTER_REMOTE returns true for any message whose
 * license source is remoting.
 */
package org.zeroturnaround.javarebel.reporting;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

public interface MetricsFilter {

  boolean shouldDiscardMessage(ReportMessage message);

  MetricsFilter FILTER_REMOTE = new MetricsFilter() {
    @Override
    public boolean shouldDiscardMessage(ReportMessage message) {
      return message.getLicenseInfo().isLicenseSourceRemoting();
    }
  };

}

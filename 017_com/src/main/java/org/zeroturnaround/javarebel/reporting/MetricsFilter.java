package org.zeroturnaround.javarebel.reporting;


import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

public interface MetricsFilter {

  /**
   * Returning true drops the message.
   */
  boolean shouldDiscardMessage(ReportMessage json);

  MetricsFilter FILTER_REMOTE = new MetricsFilter() {
    @Override
    public boolean shouldDiscardMessage(ReportMessage json) {
      /*
        Messages from remote users:
        1.) Match only the rebel-user-type by the "-" prefix
        2.) Accept the remote-reload-notice from root, necessary for integration and statistics.
       */
      return ("remote-reload-notice".equals(json.getType())) ? false : json.getUserType().contains("-");
    }
  };
}

/*
 * Drops report messages when usage reporting is switched off, except Register messages, which this
 * filter always lets through.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.interceptors.AbstractFilter;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

class NonRegisterFilter extends AbstractFilter {
  /**
   * For non-register message, check that the usage reporting is allowed.
   *
   * @see org.zeroturnaround.javarebel.reporting.interceptors.AbstractFilter#shouldDiscardMessage(org.zeroturnaround.javarebel.reporting.model.ReportMessage)
   */
  public boolean shouldDiscardMessage(ReportMessage message) {
    // With reporting off, a Register message is kept and a message of any other type is discarded.
    // With reporting on, this filter discards nothing.
    return message.getType() != MessageType.Register && !PluginConfig.isUsageReporting();
  }
}

/*
 * Logs every failed report send twice: a warning with the message type's name and the exception
 * text, and a trace entry with the full message and exception.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.reporting.interceptors.AroundInterceptor;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

class FailedSendInterceptor extends AroundInterceptor {
  @Override
  protected void onFailure(ReportMessage message, Exception e) {
    UsageReporter.log.warn("Failed to send " + message.getType().getName() + " message: " + e.getMessage());
    UsageReporter.log.trace("Message not sent: {}", message, e);
  }
}

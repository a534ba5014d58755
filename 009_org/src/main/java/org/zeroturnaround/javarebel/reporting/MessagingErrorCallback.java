package org.zeroturnaround.javarebel.reporting;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * Receives a report message together with the exception passed alongside it.
 */
public interface MessagingErrorCallback {

  /**
   * Called to process the message.
   *
   * @param message The message to process.
   */
  void callback(ReportMessage message, Exception e);
  
}

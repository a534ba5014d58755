package org.zeroturnaround.javarebel.reporting;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * Receives a report message for processing.
 */
public interface MessagingCallback {

  /**
   * Called to process the message.
   *
   * @param message The message to process.
   */
  void callback(ReportMessage message);
  
}

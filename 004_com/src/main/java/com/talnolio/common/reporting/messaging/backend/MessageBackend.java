/*
 * Contract for a transport that serializes a report message and delivers it, returning a status
 * code.
 */
package com.talnolio.common.reporting.messaging.backend;

import com.talnolio.common.reporting.messaging.model.ReportMessage;

public interface MessageBackend {
  int sendMessage(ReportMessage message) throws Exception;

  String marshal(ReportMessage message) throws Exception;

  boolean isValid(String messageString);
}

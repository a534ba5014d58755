package org.zeroturnaround.javarebel.reporting.interceptors;

import org.zeroturnaround.javarebel.reporting.backend.MessageBackend;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * The last link of a chain: hands the message to the backend instead of passing it on.
 */
public class MessageSendingTerminalInterceptor implements MessageInterceptor {

  private final MessageBackend backend;

  public MessageSendingTerminalInterceptor(MessageBackend backend) {
    this.backend = backend;
  }

  @Override
  public void send(ReportMessage message, MessageInterceptorChain chain) throws Exception {
    backend.sendMessage(message);
  }
}
